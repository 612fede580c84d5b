/*
 * Holds one training record for a player: category, completed value, cost, duration, point count,
 * and start and end times kept as strings. It does no JSON parsing, so values arrive only through
 * the constructor in the order it declares.
 */
package ca.rennevan.kickofflegends.models;

public class Training {
    public String category;
    public Integer completed;
    public Integer cost;
    public Integer duration;
    public String end_time;
    public Integer training_id;
    public Integer nb_point;
    public Integer player_id;
    public String start_time;

    public Training(String category, Integer completed,
                    Integer cost, Integer duration,
                    String end_time, Integer training_id,
                    Integer nb_point, Integer player_id,
                    String start_time) {
        this.category = category;
        this.completed = completed;
        this.cost = cost;
        this.duration = duration;
        this.end_time = end_time;
        this.training_id = training_id;
        this.nb_point = nb_point;
        this.player_id = player_id;
        this.start_time = start_time;
    }
}
