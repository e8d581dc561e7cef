/*
 * Serializable holder of a reservation's contact details, consent flag, chosen TimeLineDTO slot
 * and count; toString shows only the names and slot, leaving out the contact and address fields.
 */
package de.raldaza.paintball.dto;

import java.io.Serializable;

public class ReservationDTO implements Serializable{
    private static final long serialVersionUID = 1L;
    public String firstName;
    public String lastName;
    public String email;
    public String emailRepeat;
    public String phone;
    public String street;
    public String zip;
    public String city;
    public String comment;
    public String client;
    public String ip;
    public Boolean agbs;
    public TimeLineDTO slot;
    public int count;


    @Override
    public String toString(){
        return firstName + " " + lastName + ";" + slot;
    }
}
