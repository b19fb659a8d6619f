/*
 * A JPA entity of the test model: a player with an id, a name and its team.
 */
package com.zendeno.agent.probe.persistence;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class Player {
    @Id
    public long id;
    public String name;
    @ManyToOne
    public Team team;

    public Player() {
    }

    public Player(long id, String name, Team team) {
        this.id = id;
        this.name = name;
        this.team = team;
        // Keeps both sides of the association in step; team must not be null.
        team.players.add(this);
    }
}
