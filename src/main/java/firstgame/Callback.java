/*
 * Single-method callback type; implementers run their action when invoke is called.
 */
package firstgame;

interface Callback {
	void invoke();
}
