/*
 * Base for actions that act on one PlaybackController: it keeps the controller, returns it from
 * getPlayer and reports the action enabled only while that controller is non-null, a check
 * subclasses narrow further in their own isEnabled.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.ui.action.BaseAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BasePlayerAction extends BaseAction implements PlayerAware {
    protected final PlaybackController host;
    protected Logger logger = LoggerFactory.getLogger(PlayerActionFactory.class);

    protected BasePlayerAction(PlaybackController host) {
        super();
        this.host = host;
    }

    BasePlayerAction(String name, PlaybackController host) {
        super(name);
        this.host = host;
    }

    @Override
    public PlaybackController getPlayer() {
        return host;
    }

    @Override
    public boolean isEnabled() {
        return host!=null;
    }
}
