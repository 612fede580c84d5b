/*
 * Contract for receiving a Team so that an implementer can act on it.
 */
package ca.rennevan.kickofflegends.interfaces;

import ca.rennevan.kickofflegends.models.Team;

public interface TeamActionInterface {
    void teamActions(Team team);
}
