/*
 * Lists the kinds of scene object and says which are solid: walls, landing and goal pads, glass,
 * fans and sliders are; mice, lasers, medkits and airstreams are not.
 */
package com.quabefen.spacecat.game.behavior;

public enum ObjectType {
    WALL, LANDING_PAD, MOUSE, MEDKIT, LASER, FAN, GOAL_PAD, GLASS, SLIDER, AIRSTREAM;
    
    public boolean isSolid() {
        boolean solid = false;
        switch (this) {
         case WALL:
         case LANDING_PAD:
         case GLASS:
         case GOAL_PAD:
         case FAN:
         case SLIDER:
            solid = true;
            break;
            
         case MOUSE:
         case LASER:
         case MEDKIT:
         case AIRSTREAM:
            solid = false;
            break;
        }
        return solid;
    }
}
