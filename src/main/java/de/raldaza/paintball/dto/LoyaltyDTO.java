/*
 * Serializable holder with a single long field and no methods.
 */
package de.raldaza.paintball.dto;

import java.io.Serializable;

public class LoyaltyDTO implements Serializable{
    private static final long serialVersionUID = 1L;
    public long dateReceived;
}
