package de.raldaza.paintball.dto;

import java.io.Serializable;

/**
 * Serializable holder of a result code, message and Boolean success flag; toString joins them as
 * code, space, message, then the flag in parentheses.
 */
public class ReservationResultDTO implements Serializable{
    private static final long serialVersionUID = 1L;
    public String code;
    public String message;
    public Boolean success;

    @Override
    public String toString(){
        return code + " " + message + "(" + success + ")";
    }
}
