package com.lorratix.comboray.models;

/**
 * One time step of a program: its time ("HH:mm:ss"), the three channel values (0..140) as
 * strings, and whether the light ramps or steps to the next one. Kept as JSON by UserSession.
 */
public class TimeSegmentModel {

    public enum DimType {
        STEP, RAMP
    }

    private String time;
    private String channelA;
    private String channelB;
    private String channelC;
    private DimType dimType;
    private boolean selected;
    private boolean selectedMotion;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getChannelA() {
        return channelA;
    }

    public void setChannelA(String channelA) {
        this.channelA = channelA;
    }

    public String getChannelB() {
        return channelB;
    }

    public void setChannelB(String channelB) {
        this.channelB = channelB;
    }

    public String getChannelC() {
        return channelC;
    }

    public void setChannelC(String channelC) {
        this.channelC = channelC;
    }

    public DimType getDimType() {
        return dimType;
    }

    public void setDimType(DimType dimType) {
        this.dimType = dimType;
    }

    public boolean isRamping() {
        return dimType == DimType.RAMP;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelectedMotion() {
        return selectedMotion;
    }

    public void setSelectedMotion(boolean selectedMotion) {
        this.selectedMotion = selectedMotion;
    }
}
