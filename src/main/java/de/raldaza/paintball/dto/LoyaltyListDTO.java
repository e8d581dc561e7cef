/*
 * Serializable holder of a list of LoyaltyDTO entries plus a redeemable flag and two point
 * counters; toString prints every field, including each list entry's own string form.
 */
package de.raldaza.paintball.dto;

import java.io.Serializable;
import java.util.List;

public class LoyaltyListDTO implements Serializable{
    private static final long serialVersionUID = 1L;
    public List<LoyaltyDTO> points;
    public boolean redeemable;
    public int pointsUntilNextRedeem;
    public int minPointsToRedeem;

    @Override
    public String toString() {
        return "LoyaltyListDTO [points=" + points + ", redeemable=" + redeemable
                + ", pointsUntilNextRedeem=" + pointsUntilNextRedeem + ", minPointsToRedeem="
                + minPointsToRedeem + "]";
    }
}
