/*
 * Drives a component through named states. States are registered and one is marked initial; start
 * enters it, and fire or transitionTo then move between states. Each move asks the current state's
 * canExit and the target's canEnter, and true from either blocks the move; otherwise the target
 * becomes current and gets onEnter. The component is repainted only when the entered state's name
 * differs from the last repainted one and the state asks for it. States that have a successor are
 * handed to the listener after entry.
 */
package de.lanteno.ui;

import com.google.common.base.Preconditions;

import java.awt.Component;
import java.awt.Window;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Not thread-safe. Do not fire transitions before calling {@link #start()}.
 * </p>
 *
 * @param <C> the component driven by the state machine
 */
public class StateMachine<C extends Component>
{
	private static final Logger log = LoggerFactory.getLogger(StateMachine.class);

	@Nonnull
	private final C component;
	
	@Nonnull
	private final Consumer<State> listener;
	
	private Set<State<C>> states = new HashSet<>();
	private State<C> initialState;
	private State<C> currentState;
	private String currentStateName;

	public StateMachine(@Nonnull C component, @Nonnull Consumer<State> listener)
	{
		this.component = component;
		this.listener = listener;
	}
	
	public void addState(State<C> state, boolean initial)
	{
		// The set compares states by class and name; the second check also rejects a different
		// state class that reuses a name.
		Preconditions.checkState(!states.contains(state), "State already registered: " + state.getName());
		Preconditions.checkState(states.stream().map(State::getName).noneMatch(s -> s.equals(state.getName())), "State already registered: " + state.getName());
		
		states.add(state);
		if (initial)
		{
			initialState = state;
		}
	}
	
	public void addState(State<C> state)
	{
		addState(state, false);
	}

	public void setInitialState(String name)
	{
		// Throws once start has entered a state, so the initial state has to be chosen before
		// starting.
		Preconditions.checkArgument(currentState == null, "Initial state must be defined before starting the FSM");
		initialState = states.stream().filter(s -> name.equals(s.getName())).findFirst().orElseThrow(() -> new IllegalArgumentException("State not found: " + name));
	}
	
	public State<C> getCurrentState()
	{
		return currentState;
	}
	
	@Nonnull
	public C getComponent()
	{
		return component;
	}

	/**
	 * Start the state machine. A valid initial state must be set beforehand.
	 */
	public void start()
	{
		Preconditions.checkNotNull(initialState, "No initial state defined");
		changeState(initialState);
	}
	
	/**
	 * Fire a transition on the current state.
	 * 
	 * @param transition the transition to fire
	 */
	public final void fire(Transition transition)
	{
		Preconditions.checkNotNull(currentState, "No current state set");
		
		// Transitions match by name, and only those registered on the current state count; an
		// unknown one logs a warning and leaves the state unchanged.
		String target = currentState.transitions.get(transition);
		if (target == null)
		{
			log.warn("No target state found for transition '{}'", transition.getName());
			return;
		}

		transitionTo(target);
	}

	public final void transitionTo(String name)
	{
		Optional<State<C>> target =
			states
				.stream()
				.filter(ss -> ss.name.equals(name))
				.findFirst();

		if (!target.isPresent())
		{
			log.warn("Target state '{}' not found", name);
		}

		// An unknown name becomes null, which changeState ignores, so the machine stays in its
		// current state.
		changeState(target.orElse(null));
	}
	
	private final void changeState(State<C> target)
	{
		// do NOT change the current state when target is null
		if (target == null)
			return;
		
		boolean blocked = false;
		if (currentState != null)
		{
			blocked = currentState.canExit(this, target);
		}
	
		if (blocked) return;

		if (target.canEnter(this, currentState)) return;

		State previous = currentState;
		currentState = target;
		currentState.onEnter(this, previous);

		// currentStateName changes only on a repaint, so going A, then B without a repaint, then
		// back to A does not repaint A again.
		if (!currentState.getName().equals(currentStateName) && currentState.needsRepaint(this))
		{
			currentStateName = currentState.getName();
			repaintComponent(component);
		}

		if (currentState.getSuccessor() != null)
		{
			// The machine never moves to the successor itself; it only reports the state to the
			// listener.
			listener.accept(currentState);
		}
	}

	private void repaintComponent(C component)
	{
		component.repaint();
		if (component instanceof Window)
		{
			// pack is deferred to the Swing event thread.
			SwingUtilities.invokeLater(((Window) component)::pack);
		}
	}
}
