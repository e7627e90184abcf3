/*
 * Stand-in for com.asperasoft.faspmanager.XferParams (Aspera's FASP transfer manager, which no package registry serves; the Aspera
 * server it talks to is not here): a transfer's settings, all defaults.
 */
package com.asperasoft.faspmanager;

public class XferParams {
}
