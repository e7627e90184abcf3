/*
 * Base state that permits every entry and exit and never requests a repaint, so subclasses
 * override only the hooks they need.
 */
package de.lanteno.ui;

import java.awt.Component;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class DefaultState<C extends Component> extends State<C>
{
	public DefaultState(@Nonnull String name)
	{
		super(name);
	}
	
	public DefaultState(@Nonnull String name, @Nullable String successor)
	{
		super(name, successor);
	}
	
	@Override
	public boolean canEnter(StateMachine<C> stateMachine, State<C> current)
	{
		// Returning false lets changeState proceed; true would block the move.
		return false;
	}
	
	@Override
	public void onEnter(StateMachine<C> stateMachine, State<C> previous)
	{
	}
	
	@Override
	public boolean needsRepaint(StateMachine<C> stateMachine)
	{
		return false;
	}

	@Override
	public boolean canExit(StateMachine<C> stateMachine, State<C> target)
	{
		return false;
	}
}
