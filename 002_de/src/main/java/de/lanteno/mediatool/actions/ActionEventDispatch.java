/*
 * Defers one action call: it keeps an ActionEvent and, when run, passes it to the action held by
 * the proxy.
 */
package de.lanteno.mediatool.actions;

import java.awt.event.ActionEvent;

class ActionEventDispatch implements Runnable {

    final ActionEvent event;
    final ActionProxy proxy;

    ActionEventDispatch(ActionProxy proxy, ActionEvent event) {

        this.proxy = proxy;
        this.event = event;
    }

    @Override
    public void run() {

        proxy.action.actionPerformed(event);
    }
}
