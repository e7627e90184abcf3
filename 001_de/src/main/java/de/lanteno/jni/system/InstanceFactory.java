package de.lanteno.jni.system;

/**
 * compute closes each instance it gets from createInstance after reading.
 */
interface InstanceFactory
{
    // Creates the SystemInfo instance to read hardware data from
    SystemInfo createInstance();
}
