/**
 * Font slot numbers for Dev; FONT_COUNT sizes its per-font arrays.
 */
public class Fonts {

    public static final int FONT_STANDARD = 0;
    public static final int FONT_SOMTETHING = 1;
    
    public static final int FONT_COUNT = 1;
}
