package com.zendeno.agent.probe.persistence;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import java.util.ArrayList;
import java.util.List;

/**
 * The small entity model of the persistence applications: a team and its players.
 */
@Entity
public class Team {
    @Id
    public long id;
    public String name;
    @OneToMany(mappedBy = "team", cascade = CascadeType.ALL)
    public List<Player> players = new ArrayList<>();

    public Team() {
    }

    public Team(long id, String name) {
        this.id = id;
        this.name = name;
    }
}
