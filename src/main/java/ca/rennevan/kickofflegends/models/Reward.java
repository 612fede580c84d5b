/*
 * Holds a reward as a quantity paired with a type string.
 */
package ca.rennevan.kickofflegends.models;

public class Reward {
    public Integer quantity;
    public String  type;

    public Reward(Integer quantity, String type) {
        this.quantity = quantity;
        this.type = type;
    }
}
