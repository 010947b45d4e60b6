/*
 * Builds a Hibernate EntityManagerFactory on an in-memory H2 database, seeds two departments and
 * four employees once, and checks that filters, the filter text parser, PredicateBuilder,
 * SpecificationBuilder, CriteriaQueryBuilder paging and TupleQueryBuilder aggregates select the
 * expected rows. The seeded ages and tags are the numbers every assertion is traced from. The
 * shared entity manager is cleared after seeding so later reads come from the database, and the
 * tenant test opens its own managers from the same factory, whose resolver reads TenantContext.
 */
package io.ixlatra.appfuse.jpa;

import static org.assertj.core.api.Assertions.assertThat;

import io.ixlatra.appfuse.internal.jpa.EntityFieldTypePolicy;
import io.ixlatra.appfuse.jpa.tenant.TenantContextIdentifierResolver;
import io.ixlatra.appfuse.search.Filter;
import io.ixlatra.appfuse.search.FilterParser;
import io.ixlatra.appfuse.security.tenant.TenantContext;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Tuple;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Root;

import java.sql.Connection;
import java.sql.ResultSet;
import java.time.YearMonth;
import java.util.List;
import java.util.Set;

import org.hibernate.jpa.HibernatePersistenceConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.support.JpaRepositoryFactory;

class JpaQueryJobsTest {

    static EntityManagerFactory emf;
    static EntityManager em;

    @BeforeAll
    static void setUp() {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the later
        // metadata check sees the same schema, which is created from the three managed classes.
        emf = new HibernatePersistenceConfiguration("jobs")
                .managedClasses(Department.class, Employee.class, TenantNote.class)
                .jdbcUrl("jdbc:h2:mem:jpajobs;DB_CLOSE_DELAY=-1")
                .property("jakarta.persistence.schema-generation.database.action", "create")
                .property("hibernate.tenant_identifier_resolver", new TenantContextIdentifierResolver())
                .createEntityManagerFactory();
        em = emf.createEntityManager();
        em.getTransaction().begin();
        Department sales = new Department(1L, "Sales");
        Department labs = new Department(2L, "Labs");
        em.persist(sales);
        em.persist(labs);
        // Seed rows: Ann 34 and Bob 25 in Sales, Cid 41 and Dee 29 in Labs; Ann and Cid have the
        // java tag, Bob has excel, Dee none.
        em.persist(new Employee(1L, "Ann", 34, sales, Set.of("java", "sql")));
        em.persist(new Employee(2L, "Bob", 25, sales, Set.of("excel")));
        em.persist(new Employee(3L, "Cid", 41, labs, Set.of("java")));
        em.persist(new Employee(4L, "Dee", 29, labs, Set.of()));
        em.getTransaction().commit();
        // Detaching everything makes later finds and queries read from the database rather than
        // the persistence context.
        em.clear();
    }

    @AfterAll
    static void tearDown() {
        em.close();
        emf.close();
    }

    /**
     * Left-joins dept under the alias dept so dept.name selectors resolve, and sorts by name so
     * assertions can require an exact order.
     */
    private List<String> names(Filter filter) {
        CriteriaQuery<Employee> query = CriteriaQueryBuilder.<Employee, Employee>of(em, Employee.class)
                .from(Employee.class).join("dept", JoinType.LEFT, "dept").orderBy(Sort.by("name")).where(filter).build();
        return em.createQuery(query).getResultList().stream().map(Employee::getName).toList();
    }

    @Test
    void filtersBuiltFromFactoriesSelectTheirRows() {
        assertThat(names(Filter.eq("name", "Ann"))).containsExactly("Ann");
        assertThat(names(Filter.neq("name", "Ann"))).containsExactly("Bob", "Cid", "Dee");
        assertThat(names(Filter.like("name", "e"))).containsExactly("Dee");
        assertThat(names(Filter.startsWith("name", "B"))).containsExactly("Bob");
        // Ages above 34 select Cid at 41 and ages below 26 select Bob at 25.
        assertThat(names(Filter.gt("age", 34).or(Filter.lt("age", 26)))).containsExactly("Bob", "Cid");
        assertThat(names(Filter.ge("age", 34).and(Filter.le("age", 41)))).containsExactly("Ann", "Cid");
        assertThat(names(Filter.in("name", List.of("Ann", "Dee")))).containsExactly("Ann", "Dee");
        assertThat(names(Filter.notIn("name", List.of("Ann", "Dee")))).containsExactly("Bob", "Cid");
        assertThat(names(Filter.has("tags", "java"))).containsExactly("Ann", "Cid");
        // Between 25 and 34 leaves out Bob at 25 and Ann at 34, so both bounds are exclusive and
        // only Dee at 29 remains.
        assertThat(names(Filter.between("age", 25, 34))).containsExactly("Dee");
        assertThat(names(Filter.isNotNull("age").and(Filter.is("dept.name", "Labs")))).containsExactly("Cid", "Dee");
        assertThat(names(Filter.isNull("age"))).isEmpty();
        // The value is given as text and is converted to the Integer age field.
        assertThat(names(Filter.of("age", io.ixlatra.appfuse.search.ComparisonOperator.EQUAL, "25"))).containsExactly("Bob");
        assertThat(names(Filter.empty())).hasSize(4);
        // map rebuilds each node with the same selector and a new value, so the lowercase value is
        // replaced before the query runs.
        assertThat(names(Filter.eq("name", "ann").map(n -> Filter.eq(n.selector(), "Ann").node()))).containsExactly("Ann");
    }

    @Test
    void filterTextIsParsedAndMalformedTextRefused() {
        FilterParser parser = new FilterParser();
        // Semicolon is and and comma is or, with and binding tighter: Ann with age over 30 matches
        // the first group, and Cid and Dee match dept in Labs.
        Filter parsed = parser.parse("name==Ann;age=gt=30,dept.name=in=(Labs,X)");
        assertThat(names(parsed)).containsExactly("Ann", "Cid", "Dee");
        // Parentheses group the or before the and: Bob or Dee, then age below 27, leaves Bob.
        assertThat(names(parser.parse("(name=='Bob',name==Dee);age=lt=27"))).containsExactly("Bob");
        assertThat(names(parser.parse("age=between=(20,30);tags=has=excel"))).containsExactly("Bob");
        // out excludes Ann and Bob, and isnot null keeps every row with an age, leaving Cid and
        // Dee.
        assertThat(names(parser.parse("name=out=(Ann,Bob);age=isnot=null"))).containsExactly("Cid", "Dee");
        assertThat(parser.parse("  ").isEmpty()).isTrue();
        // The web converter goes through the same parsing, and the trailing asterisk matches names
        // starting with C, which is only Cid.
        assertThat(names(new io.ixlatra.appfuse.web.converter.StringToFilterConverter().convert("name==C*"))).containsExactly("Cid");
        // Errors name where parsing stopped: the unknown =~ operator starts at zero-based position
        // 4, and an unclosed parenthesis reports the missing closing one.
        org.assertj.core.api.Assertions.assertThatThrownBy(() -> parser.parse("name=~Ann"))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("position 4");
        org.assertj.core.api.Assertions.assertThatThrownBy(() -> parser.parse("(name==Ann"))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("expected ')'");
    }

    @Test
    void predicatesFromPredicateBuilderAndSpringDataSpecifications() {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Employee> query = cb.createQuery(Employee.class);
        Root<Employee> root = query.from(Employee.class);
        // PredicateBuilder resolves dept.name from a bare root with no join declared; without a
        // sort the two Sales names may come in any order.
        query.where(PredicateBuilder.<Employee>of(cb).from(root).where(Filter.eq("dept.name", "Sales")).build());
        assertThat(em.createQuery(query).getResultList()).extracting(Employee::getName).containsExactlyInAnyOrder("Ann", "Bob");

        // The repository is built straight from the entity manager, without a Spring context.
        EmployeeRepository repository = new JpaRepositoryFactory(em).getRepository(EmployeeRepository.class);
        assertThat(repository.findAll(SpecificationBuilder.<Employee>build(Filter.has("tags", "java")), Sort.by("name")))
                .extracting(Employee::getName).containsExactly("Ann", "Cid");
    }

    @Test
    void pagedEntityQueryCountsThroughTheSameJoins() {
        // The count query comes from the same builder, so it counts through the same join and
        // filter: two Labs employees, while the page of size 1 sorted by age holds Dee at 29 ahead
        // of Cid at 41.
        CriteriaQueryBuilder<Employee, Employee> builder = CriteriaQueryBuilder.<Employee, Employee>of(em, Employee.class)
                .from(Employee.class).join("dept", "dept").distinct().where(Filter.eq("dept.name", "Labs"));
        QueryRunner<Employee> runner = new QueryRunner<>(em);
        Page<Employee> page = runner.findAll(builder.build(), builder.buildCountQuery(), PageRequest.of(0, 1, Sort.by("age")));
        assertThat(page.getTotalElements()).isEqualTo(2);
        assertThat(page.getContent()).extracting(Employee::getName).containsExactly("Dee");
        assertThat(runner.findAll(builder.build(), builder.buildCountQuery(), Pageable.unpaged()).getContent()).hasSize(2);
        assertThat(runner.findAll(builder.build())).hasSize(2);
        // findOne is empty when nothing matches, and get returns the single match.
        assertThat(runner.findOne(CriteriaQueryBuilder.<Employee, Employee>of(em, Employee.class).from(Employee.class)
                .where(Filter.eq("name", "Zed")).build())).isEmpty();
        assertThat(runner.get(CriteriaQueryBuilder.<Employee, Employee>of(em, Employee.class).from(Employee.class)
                .where(Filter.eq("name", "Bob")).build()).getAge()).isEqualTo(25);
    }

    @Test
    void tupleAggregatesBecomeDtos() {
        // Aliases match AgeStats properties; the age filter keeps all four rows, so Sales sums 34
        // and 25 to 59 with average 29.5, and Labs spans 29 to 41.
        TupleQueryBuilder<Employee> builder = TupleQueryBuilder.<Employee>of(em).from(Employee.class)
                .join("dept", "dept")
                .selectAs("dept.name", "dept")
                .countAs("id", "people")
                .sum("age", "total").avg("age", "average").min("age", "youngest").max("age", "oldest")
                .groupBy("dept.name")
                .where(Filter.gt("age", 20))
                .orderBy(Sort.by("dept.name"));
        List<Tuple> rows = em.createQuery(builder.build()).getResultList();
        List<AgeStats> stats = rows.stream().map(new TupleConstructor<>(AgeStats.class)::construct).toList();
        assertThat(stats).extracting(AgeStats::getDept).containsExactly("Labs", "Sales");
        assertThat(stats.get(1).getPeople()).isEqualTo(2L);
        assertThat(stats.get(1).getTotal()).isEqualTo(59);
        assertThat(stats.get(1).getAverage()).isEqualTo(29.5);
        assertThat(stats.get(0).getYoungest()).isEqualTo(29);
        assertThat(stats.get(0).getOldest()).isEqualTo(41);
        // The count query counts the four filtered rows, not the two groups.
        assertThat(em.createQuery(builder.buildCountQuery()).getSingleResult()).isEqualTo(4L);
    }

    @Test
    void tenantEntitiesSeeOnlyTheirTenantsRows() {
        // Each tenant persists one note inside its own runAs scope, and a read as t1 must return
        // only t1's note.
        for (String tenant : List.of("t1", "t2")) {
            TenantContext.runAs(tenant, () -> {
                try (EntityManager tem = emf.createEntityManager()) {
                    tem.getTransaction().begin();
                    tem.persist(new TenantNote("note of " + tenant));
                    tem.getTransaction().commit();
                }
            });
        }
        List<String> seen = TenantContext.supplyAs("t1", () -> {
            try (EntityManager tem = emf.createEntityManager()) {
                return tem.createQuery("select n.text from TenantNote n", String.class).getResultList();
            }
        });
        assertThat(seen).containsExactly("note of t1");
    }

    @Test
    void yearMonthIsStoredAsTextAndFieldPolicyReportsViolations() throws Exception {
        // Reads column metadata over a raw connection from Hibernate's connection provider: PERIOD
        // is a 7-character varchar, the length of a YearMonth written as yyyy-MM.
        try (Connection connection = emf.unwrap(org.hibernate.SessionFactory.class)
                .getSessionFactoryOptions().getServiceRegistry()
                .requireService(org.hibernate.engine.jdbc.connections.spi.ConnectionProvider.class).getConnection();
             ResultSet columns = connection.getMetaData().getColumns(null, null, "EMPLOYEE", "PERIOD")) {
            assertThat(columns.next()).isTrue();
            assertThat(columns.getString("TYPE_NAME")).isEqualTo("CHARACTER VARYING");
            assertThat(columns.getInt("COLUMN_SIZE")).isEqualTo(7);
        }
        // Employee 3 reads back with month 3, so the text form converts both ways.
        assertThat(em.find(Employee.class, 3L).getPeriod()).isEqualTo(YearMonth.of(2024, 3));
        assertThat(EntityFieldTypePolicy.violations(Employee.class.getDeclaredField("name"))).isEmpty();
        // A plain enum field, as in Bad, is reported with a message naming ORDINAL, while a String
        // field gives no violations.
        assertThat(EntityFieldTypePolicy.violations(Bad.class.getDeclaredField("level"))).anyMatch(v -> v.contains("ORDINAL"));
    }

    /**
     * Level and Bad exist only to give the policy an enum field to inspect.
     */
    enum Level { LOW }

    static class Bad {
        Level level;
    }
}
