package kd.bos.form;

/** Stand-in for the platform's open style of a form; every view opens alike here. */
public class OpenStyle {
    public void setShowType(ShowType showType) {
    }
}
