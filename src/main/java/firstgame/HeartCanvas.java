/*
 * Full-screen canvas that loads one JPEG resource when built and draws it at the top-left corner;
 * if loading fails, paint draws nothing.
 */
package firstgame;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class HeartCanvas extends Canvas {

   Image image = null;

   public HeartCanvas() {

	setFullScreenMode(true);
	
	try {
	 image = Image.createImage("/herz_test.jpg");
	} catch (IOException e) {
	 System.out.println("IOException: " + e);
	}
   }

   public void paint(Graphics g) {
	if (image != null)
	 g.drawImage(image, 0,0,Graphics.TOP|Graphics.LEFT);	
   }
}
