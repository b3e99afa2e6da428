/*
 * Shared AWT colors: a blue button background with white text, a red button background, black text
 * and a gray label color.
 */
package kz.jalteren.simbase.nca.module.utils;

import java.awt.Color;

public class Constants {
    public final static Color BUTTON_BACKGROUND_COLOR = new Color(0, 128, 255);
    public final static Color BUTTON_FOREGROUND_COLOR = Color.white;
    
    public final static Color RED_BUTTON_BACKGROUND_COLOR = new Color(217, 83, 79);

    public final static Color BLACK_FOREGROUND_COLOR = Color.black;
    
    public final static Color LABEL_FOREGROUND_COLOR = new Color(90, 90, 90);
}
