package com.zendeno.agent.probe.persistence;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.criteria.CriteriaQuery;

/**
 * A small JPA application on the persistence unit named by the argument (one per provider): a
 * cascaded, batched persist, a find, a collection change, a query, a native query, a criteria query, an update and a
 * remove.
 */
public class JpaApp {
    public static void main(String[] args) {
        EntityManagerFactory factory = Persistence.createEntityManagerFactory(args[0]);
        EntityManager manager = factory.createEntityManager();
        manager.getTransaction().begin();
        Team team = new Team(1, "red");
        for (int i = 1; i <= 3; i++) {
            new Player(i, "player " + i, team);
        }
        manager.persist(team);
        manager.getTransaction().commit();
        manager.close();

        manager = factory.createEntityManager();
        manager.getTransaction().begin();
        team = manager.find(Team.class, 1L);
        manager.persist(new Player(4, "player 4", team));
        System.out.println("players " + manager.createQuery("select p from Player p where p.name like :name")
                .setParameter("name", "player%").getResultList().size());
        System.out.println("rows " + manager.createNativeQuery("select id from Player").getResultList().size());
        CriteriaQuery<Player> criteria = manager.getCriteriaBuilder().createQuery(Player.class);
        criteria.select(criteria.from(Player.class));
        System.out.println("criteria " + manager.createQuery(criteria).getResultList().size());
        team.name = "blue";
        Player removed = manager.find(Player.class, 2L);
        team.players.remove(removed);
        manager.remove(removed);
        manager.getTransaction().commit();
        manager.close();
        factory.close();
    }
}
