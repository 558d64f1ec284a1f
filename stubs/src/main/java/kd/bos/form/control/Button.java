// Stand-in for the host platform's button (also used for labels and other clickable controls).
package kd.bos.form.control;

public class Button extends Control {
    public Button(String key) {
        super(key);
    }
}
