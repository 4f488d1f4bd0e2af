// Stand-in for the Cosmic platform (kd.bos): the display style of a report column.
package kd.bos.entity.report;

public class ColumnStyle {

    private String textAlign;

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }
}
