package firstgame;

/**
 * Tells whether the stripe cache of a received flirt has been filled.
 */
class MemoryCheck {
	/**
	 * True once every stripe slot of the cache holds its string.
	 */
	static boolean isFull(String[] cache) {
		for (int i = 0; i < cache.length; i++) {
			if (cache[i] == null)
				return false;
		}
		return true;
	}
}
