package app.util;

/** Told which item was chosen. */
public interface ChoiceCallback<T> {
	void onChoice(T choice);
}
