// Stand-in for the host platform's way of showing a form.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage
}
