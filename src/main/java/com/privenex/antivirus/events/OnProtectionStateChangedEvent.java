/*
 * Event that holds no fields, so subscribers can tell it apart only by its class.
 */
package com.privenex.antivirus.events;

public class OnProtectionStateChangedEvent {

    public OnProtectionStateChangedEvent(String state){
    }
}
