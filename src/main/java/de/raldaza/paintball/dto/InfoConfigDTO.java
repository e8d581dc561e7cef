/*
 * Serializable holder of six public string fields of info configuration, with no behaviour of its
 * own.
 */
package de.raldaza.paintball.dto;

import java.io.Serializable;

public class InfoConfigDTO implements Serializable{
    private static final long serialVersionUID = 1L;
    public String locations;
    public String contact;
    public String openhours;
    public String prices;
    public String loyalty;
    public String termsAndConditions;
}
