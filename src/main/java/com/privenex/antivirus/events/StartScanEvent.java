/*
 * Type-only event with no fields: subscribers can tell it apart only by its class.
 */
package com.privenex.antivirus.events;

public class StartScanEvent  {
    public StartScanEvent() {
    }
}
