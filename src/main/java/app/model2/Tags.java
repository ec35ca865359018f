/*
 * Immutable holder of a key, a value and a label, all fixed at construction.
 */
package app.model2;

public class Tags {

	public final String key;
	public final String value;
	public final String label;

	public Tags(String key, String value, String label) {
		this.key = key;
		this.value = value;
		this.label = label;
	}
}
