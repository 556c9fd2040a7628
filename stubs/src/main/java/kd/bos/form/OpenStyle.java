/* Stand-in of the kd.bos platform: where a form is shown. */
package kd.bos.form;

public class OpenStyle {
    public void setShowType(ShowType showType) {
    }

    public void setTargetKey(String targetKey) {
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
    }
}
