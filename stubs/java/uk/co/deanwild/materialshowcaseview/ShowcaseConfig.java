// Stand-in for MaterialShowcaseView: settings a sequence applies to each of its items.
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {
    long delay;
    Integer maskColor;
    Integer contentTextColor;

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
    }

    public void setContentTextColor(int contentTextColor) {
        this.contentTextColor = contentTextColor;
    }
}
