package de.lanteno.mediatool.licensing;

/**
 * Form data for states requiring serial number input.
 */
class SerialNumberData {

    /**
     * Stored as given. SerialNumberState passes an already trimmed value.
     */
    private final String serialNumber;

    SerialNumberData(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}
