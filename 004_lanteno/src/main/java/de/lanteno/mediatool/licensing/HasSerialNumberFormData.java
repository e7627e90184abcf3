/*
 * Lets a state pass its serial number form data on to the next state.
 */
package de.lanteno.mediatool.licensing;

interface HasSerialNumberFormData {
    SerialNumberData getFormData();
}
