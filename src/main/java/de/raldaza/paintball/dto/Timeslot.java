package de.raldaza.paintball.dto;

import java.io.Serializable;

/**
 * Serializable holder of one slot; its Boolean fields may be null, and toString prints
 * label=available(hour), e.g. "10:00=true(10)".
 */
public class Timeslot implements Serializable{
    private static final long serialVersionUID = 1L;

    public int hour;
    public String label;
    public Boolean available;
    public int length = 0;
    public long unixDate;
    public Boolean startHour;
    public Boolean selected;

    @Override
    public String toString(){
        return label + "=" + available + "(" + hour + ")";
    }
}
