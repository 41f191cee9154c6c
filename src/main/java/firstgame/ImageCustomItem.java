/*
 * Form item that paints one optional image at the top-left of its content area, which is
 * preferably 160 by 120 pixels and at least 160 by 50.
 */
package firstgame;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageCustomItem extends CustomItem {
    Image image = null;

    public ImageCustomItem(String label) {
        super(label);
    }
    
    public int getMinContentHeight() { return 50; }
    
    public int getMinContentWidth() { return 160; }
    
    public int getPrefContentHeight(int width) { return 120; }
    
    public int getPrefContentWidth(int height) { return 160; }
    
    /**
     * Paints nothing until setImage has supplied an image. The image is drawn at full size and is
     * not scaled to w or h.
     */
    public void paint( Graphics g, int w, int h) {
        if(image!=null) {
            g.drawImage(image, 0, 0, Graphics.LEFT|Graphics.TOP);
        }
    }

    public void setImage(Image image) { this.image = image; }
    
}
