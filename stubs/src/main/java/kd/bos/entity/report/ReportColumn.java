// Stand-in for the Cosmic platform (kd.bos): a leaf report column showing the DataSet field fieldKey.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;

public class ReportColumn extends AbstractReportColumn {

    private String fieldKey;
    private String fieldType;
    private LocaleString width;
    private String entityId;
    private boolean hide;
    private String currencyField;
    private boolean hideSingleColumnRow;
    private boolean zeroShow;
    private Integer scale;
    private boolean freeze;
    private ColumnStyle style;
    private Tips ctlTips;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public void setCurrencyField(String currencyField) {
        this.currencyField = currencyField;
    }

    public void setHideSingleColumnRow(boolean hideSingleColumnRow) {
        this.hideSingleColumnRow = hideSingleColumnRow;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    /** The display scale the report set; null when it set none. */
    public Integer getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }

    public void setStyle(ColumnStyle style) {
        this.style = style;
    }

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }
}
