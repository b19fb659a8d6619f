/*
 * Drives Hibernate through three sessions on an in-memory H2 database: the first persists a team,
 * the second changes and queries within a transaction, and the third queries without one.
 * DB_CLOSE_DELAY=-1 keeps the database alive between sessions.
 */
package com.zendeno.agent.probe.persistence;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.service.ServiceRegistryBuilder;

/**
 * A small Hibernate application on an in-memory H2 database: a cascaded, batched persist, a load,
 * a collection change, a query, a criteria query, an update, a remove and a query whose results load
 * their team.
 */
public class HibernateApp {
    public static void main(String[] args) {
        // hbm2ddl create builds the tables from the two annotated classes, and batch_size 10 lets
        // Hibernate send up to ten statements as one JDBC batch.
        Configuration configuration = new Configuration().addAnnotatedClass(Team.class).addAnnotatedClass(Player.class)
                .setProperty("hibernate.connection.url", "jdbc:h2:mem:hibernate;DB_CLOSE_DELAY=-1")
                .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
                .setProperty("hibernate.hbm2ddl.auto", "create")
                .setProperty("hibernate.jdbc.batch_size", "10");
        SessionFactory factory = configuration.buildSessionFactory(
                new ServiceRegistryBuilder().applySettings(configuration.getProperties()).buildServiceRegistry());

        Session session = factory.openSession();
        session.beginTransaction();
        Team team = new Team(1, "red");
        for (int i = 1; i <= 3; i++) {
            new Player(i, "player " + i, team);
        }
        // Only the team is passed to persist; the players built with it are left to the cascade.
        session.persist(team);
        session.getTransaction().commit();
        session.close();

        session = factory.openSession();
        session.beginTransaction();
        team = (Team) session.get(Team.class, 1L);
        new Player(4, "player 4", team);
        System.out.println("players " + session.createQuery("from Player where name like :name")
                .setParameter("name", "player%").list().size());
        System.out.println("criteria " + session.createCriteria(Player.class).list().size());
        // No update call: the change to the loaded team is written at commit.
        team.name = "blue";
        session.delete(session.get(Player.class, 2L));
        session.getTransaction().commit();
        session.close();

        session = factory.openSession();
        // Ids above 2 leave out the removed player 2.
        System.out.println("loaded " + session.createQuery("from Player where id > :id").setParameter("id", 2L).list().size());
        session.close();
        factory.close();
    }
}
