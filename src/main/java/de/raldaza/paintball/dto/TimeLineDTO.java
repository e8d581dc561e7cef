package de.raldaza.paintball.dto;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable holder of one place's slot list with calendar id, date and count; toString prints
 * the place, a newline, then the slots.
 */
public class TimeLineDTO implements Serializable{
    private static final long serialVersionUID = 1L;
    public String place;
    public String calId;
    public long unixDate;
    public int count;
    public List<Timeslot> slots;

    @Override
    public String toString(){
        return place + "\n" + slots;
    }
}
