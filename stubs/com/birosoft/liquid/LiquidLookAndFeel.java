/*
 * Stand-in for the Liquid look and feel, which no package registry serves. It is the JDK's Metal
 * look and feel under Liquid's class name, so that choosing "Liquid" in the settings works.
 */
package com.birosoft.liquid;

import javax.swing.plaf.metal.MetalLookAndFeel;

public class LiquidLookAndFeel extends MetalLookAndFeel {
    public String getName() {
        return "Liquid";
    }

    public String getID() {
        return "Liquid";
    }

    public String getDescription() {
        return "Stand-in for the Liquid look and feel (Metal underneath)";
    }
}
