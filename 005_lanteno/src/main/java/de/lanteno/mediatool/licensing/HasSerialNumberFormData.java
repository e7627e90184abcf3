/*
 * Gives the next state access to this state's DialogState form data.
 */
package de.lanteno.mediatool.licensing;

interface HasSerialNumberFormData {
   DialogState getFormData();
}
