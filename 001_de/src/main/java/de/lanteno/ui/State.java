package de.lanteno.ui;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Equality uses the name and the concrete class. StateMachine also rejects a second state whose
 * name is already registered.
 */
public abstract class State<C extends Component>
{
	@Nonnull
	final String name;
	
	/**
	 * Maps a transition to the target state's name. The name is only resolved when fire runs, so
	 * the target may be registered later.
	 */
	@Nonnull
	final Map<Transition, String> transitions = new HashMap<>();
	
	/**
	 * When this is non-null, StateMachine passes the state to its listener right after entering
	 * it.
	 */
	@Nullable
	private String successor;
	
	/**
	 * Only stored and returned here; StateMachine doesn't read it.
	 */
	private boolean terminal;
	
	public State(@Nonnull String name)
	{
		this.name = name;
	}

	public State(@Nonnull String name, @Nullable String successor)
	{
		this.name = name;
		this.successor = successor;
	}

	public String getName()
	{
		return name;
	}
	
	@Nullable
	public String getSuccessor()
	{
		return successor;
	}

	public State setSuccessor(@Nullable String successor)
	{
		this.successor = successor;
		return this;
	}

	public boolean isTerminal()
	{
		return terminal;
	}

	public State setTerminal(boolean terminal)
	{
		this.terminal = terminal;
		return this;
	}
	

	/**
	 * Called before attempting to enter this state. If this method returns {@code true},
	 * the move to this state is forbidden.
	 * 
	 * @param stateMachine the stateMachine this state belongs to
	 * @param current the state we're currently in
	 * @return {@code true} to forbid a move to this state
	 */
	public abstract boolean canEnter(StateMachine<C> stateMachine, State<C> current);
	
	/**
	 * Called when this state has been entered.
	 * @param stateMachine the stateMachine this state belongs to
	 * @param previous the state we were previously in
	 */
	public abstract void onEnter(StateMachine<C> stateMachine, State<C> previous);
	
	/**
	 * Called before attempting to exit the current state. When this method returns {@code true},
	 * then moving out of this state is forbidden.
	 * @param stateMachine the stateMachine this state belongs to
	 * @param target the state we want to move to
	 * @return {@code true} to forbid to move out of this state
	 */
	public abstract boolean canExit(StateMachine<C> stateMachine, State<C> target);

	/**
	 * Called after an onEnter. If it returns true, the state machine's component is repainted and, if it is a window, packed. 
	 * @param stateMachine the stateMachine this state belongs to
	 * @return {@code true} to repaint the component
	 */
	public abstract boolean needsRepaint(StateMachine<C> stateMachine);
	
	/**
	 * Adding the same transition again replaces its earlier target.
	 */
	public State addTransition(@Nonnull Transition transition, @Nonnull String target)
	{
		transitions.put(transition, target);
		return this;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		
		State<?> state = (State<?>) o;
		return Objects.equals(name, state.name);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(name);
	}
}
