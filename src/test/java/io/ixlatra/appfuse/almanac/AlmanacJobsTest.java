/*
 * Exercises the almanac client end to end against an AlmanacStandIn served at a local baseUrl with
 * the shared KEY. The class-wide AlmanacStandIn, a disk-persisted cache manager and the Almanac
 * are created once in start and closed in stop. Most tests use that shared almanac. The caching
 * test and the raw-client test build their own, so closing a server cannot affect the others.
 * Dates are in 2025 unless stated, and the calendar assertions depend on the holiday data
 * AlmanacStandIn serves.
 */
package io.ixlatra.appfuse.almanac;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.ixlatra.appfuse.almanac.address.AddressService;
import io.ixlatra.appfuse.almanac.address.City;
import io.ixlatra.appfuse.almanac.address.Town;
import io.ixlatra.appfuse.almanac.address.Village;
import io.ixlatra.appfuse.almanac.calendar.CalendarDay;
import io.ixlatra.appfuse.almanac.calendar.CalendarService;
import io.ixlatra.appfuse.almanac.location.Country;
import io.ixlatra.appfuse.almanac.location.LocationService;
import io.ixlatra.appfuse.cache.api.CacheManager;
import io.ixlatra.appfuse.cache.builder.CacheManagerBuilder;
import io.ixlatra.appfuse.calendar.BusinessCalendar;
import io.ixlatra.appfuse.calendar.BusinessCalendarCatalog;
import io.ixlatra.appfuse.calendar.Calendars;
import io.ixlatra.appfuse.calendar.DateNotSelectableException;
import io.ixlatra.appfuse.calendar.DayStatus;
import io.ixlatra.appfuse.calendar.ReasonCodes;
import io.ixlatra.appfuse.exception.NotFoundException;

import java.nio.file.Path;
import java.time.Clock;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AlmanacJobsTest {

    static final String KEY = "test-key";
    static AlmanacStandIn standIn;
    static CacheManager caches;
    static Almanac almanac;

    @TempDir
    static Path cacheDir;

    @BeforeAll
    static void start() throws Exception {
        standIn = new AlmanacStandIn(KEY);
        caches = CacheManagerBuilder.newCacheManager().withPersistence(cacheDir).build();
        almanac = Almanac.builder().baseUrl(standIn.baseUrl).apiKey(KEY).cacheManager(caches).build();
    }

    @AfterAll
    static void stop() throws Exception {
        // Closed in reverse order of creation: the client before its cache, the server last.
        almanac.close();
        caches.close();
        standIn.close();
    }

    /**
     * 2025 is not a leap year, which is why a full year has 365 calendar days below.
     */
    static LocalDate day(int month, int dayOfMonth) {
        return LocalDate.of(2025, month, dayOfMonth);
    }

    @Test
    void holidaysAndWorkingDaysComeFromTheCalendarAndAreCached(@TempDir Path ownCacheDir) throws Exception {
        // A private server and an empty cache let this test close the server midway without
        // breaking the shared almanac.
        AlmanacStandIn ownStandIn = new AlmanacStandIn(KEY);
        CacheManager ownCaches = CacheManagerBuilder.newCacheManager().withPersistence(ownCacheDir).build();
        CalendarService calendar = Almanac.builder().baseUrl(ownStandIn.baseUrl).apiKey(KEY).cacheManager(ownCaches).build().calendar();
        assertThat(calendar.isHoliday(day(1, 1))).isTrue();
        assertThat(calendar.isWorkingDay(day(1, 2))).isTrue();
        // January 4 is a Saturday; February 8 is also a Saturday, yet the served data reports it
        // as a working day.
        assertThat(calendar.isHoliday(day(1, 4))).isTrue();
        assertThat(calendar.isWorkingDay(day(2, 8))).isTrue();
        // The Date overload is given midnight of 10 October in Taipei.
        assertThat(calendar.isHoliday(Date.from(day(10, 10).atStartOfDay(ZoneId.of("Asia/Taipei")).toInstant()))).isTrue();
        // Friday 24 January plus one working day is Thursday 30 January, so the data treats 25 to
        // 29 January as non-working.
        assertThat(calendar.plusWorkingDays(day(1, 24), 1)).isEqualTo(day(1, 30));
        assertThat(calendar.minusWorkingDays(day(1, 30), 1)).isEqualTo(day(1, 24));
        assertThat(calendar.plusCalendarDays(day(1, 30), 3)).isEqualTo(day(2, 2));
        assertThat(calendar.minusCalendarDays(day(1, 1), 1)).isEqualTo(LocalDate.of(2024, 12, 31));
        List<CalendarDay> year = calendar.findCalendarDays(2025);
        assertThat(year).hasSize(365);

        // With the server closed, the same year still comes back equal, so it was served from the
        // cache; a year never fetched gives null instead of throwing.
        ownStandIn.close();
        assertThat(calendar.findCalendarDays(2025)).isEqualTo(year);
        assertThat(calendar.isHoliday(LocalDate.of(2031, 1, 1))).isNull();
        ownCaches.close();
    }

    @Test
    void countriesAndSubdivisions() {
        LocationService location = almanac.location();
        // Codes and names are matched regardless of case: "tw", "us" and "kaohsiung" all resolve.
        assertThat(location.convertISO2CountryToISO3("tw")).isEqualTo("TWN");
        assertThat(location.convertISO3CountryToISO2("USA")).isEqualTo("US");
        assertThat(location.findSubdivisionCodeByISO2AndName("TW", "kaohsiung")).isEqualTo("KHH");
        assertThat(location.findAllCountries()).extracting(Country::alpha2).contains("TW", "JP", "US");
        assertThat(location.findSubdivisions("us")).singleElement().satisfies(s -> assertThat(s.name()).isEqualTo("California"));
    }

    @Test
    void addressesAcceptBothSpellingsOfTai() {
        AddressService address = almanac.address();
        assertThat(address.findAllCities()).extracting(City::name).containsExactly("臺北市", "高雄市");
        assertThat(address.findAllTownsByCity("A")).extracting(Town::name).containsExactly("中正區", "大同區");
        assertThat(address.findAllVillagesByTown("A", "01")).extracting(Village::name).containsExactly("建國里", "光復里");
        assertThat(address.findCity("E")).map(City::name).contains("高雄市");
        // The name lookups accept 台北市 for the city listed as 臺北市.
        assertThat(address.findCityByName("台北市")).map(City::code).contains("A");
        assertThat(address.findTown("A", "02")).map(Town::zipCode).contains("103");
        assertThat(address.findTownByName("台北市", "中正區")).map(Town::code).contains("01");
        assertThat(address.findAllTownsByCityName("臺北市")).hasSize(2);
        assertThat(address.findAllVillagesByTownName("台北市", "大同區")).extracting(Village::name).containsExactly("延平里");
    }

    @Test
    void rawClientSendsTheKeyAndAWrongKeyFails() throws Exception {
        try (AlmanacStandIn own = new AlmanacStandIn(KEY);
             AlmanacClient client = new AlmanacClient(own.baseUrl, new ApiKeyCredentials(KEY));
             AlmanacClient wrong = new AlmanacClient(own.baseUrl, new ApiKeyCredentials("nope"))) {
            assertThat(client.getList("/location/countries", Country.class)).hasSize(3);
            assertThat(client.get("/calendar/2025", CalendarDay[].class)).hasSize(365);
            // A client with the wrong key and a request to an unknown path both fail with
            // AlmanacException.
            assertThatThrownBy(() -> wrong.getList("/location/countries", Country.class)).isInstanceOf(AlmanacException.class);
            assertThatThrownBy(() -> client.getList("/nothing/here", Country.class)).isInstanceOf(AlmanacException.class);
        }
    }

    @Test
    void businessCalendarsCombineRulesAndTheGovernmentCalendar() {
        // The clock is fixed at the start of Monday 20 January in Taipei, which is today for every
        // rule below.
        Clock clock = Clock.fixed(day(1, 20).atStartOfDay(ZoneId.of("Asia/Taipei")).toInstant(), ZoneId.of("Asia/Taipei"));
        BusinessCalendar shop = Calendars.government(almanac.calendar())
                .closedOn(DayOfWeek.MONDAY).noPast().leadDays(1).maxAdvance(60)
                .closed(day(1, 22), "STOCKTAKE", "Stocktake").open(day(2, 8))
                .rule(date -> date.getDayOfMonth() == 31, "MONTH_END")
                .zone(ZoneId.of("Asia/Taipei")).clock(clock).build();

        assertThat(shop.statusOf(day(1, 19)).reasonCode()).isEqualTo(ReasonCodes.PAST);
        // Today is also a Monday, yet the reason is LEAD_TIME, so the lead-time rule is checked
        // before the weekly closure.
        assertThat(shop.statusOf(day(1, 20)).reasonCode()).isEqualTo(ReasonCodes.LEAD_TIME);
        assertThat(shop.isSelectable(day(1, 21))).isTrue();
        assertThat(shop.statusOf(day(1, 22)).reasonCode()).isEqualTo("STOCKTAKE");
        assertThat(shop.statusOf(day(1, 28)).reasonCode()).isEqualTo(ReasonCodes.HOLIDAY);
        // 3 February is a Monday and so closed by the weekly rule.
        assertThat(shop.statusOf(day(2, 3)).reasonCode()).isEqualTo(ReasonCodes.CLOSED_WEEKLY);
        assertThat(shop.statusOf(day(1, 31)).reasonCode()).isEqualTo("MONTH_END");
        assertThat(shop.isSelectable(day(2, 8))).isTrue();
        // 1 June is more than 60 days after today.
        assertThat(shop.statusOf(day(6, 1)).reasonCode()).isEqualTo(ReasonCodes.OUT_OF_RANGE);
        // The range is inclusive: 21, 22 and 23 January, with the stocktake day not selectable.
        assertThat(shop.resolve(day(1, 21), day(1, 23))).extracting(DayStatus::selectable).containsExactly(true, false, true);
        // Counting from 21 January, 22 January is skipped, so the two selectable days are 23 and
        // 24 January.
        assertThat(shop.plusSelectableDays(day(1, 21), 2)).isEqualTo(day(1, 24));
        assertThatThrownBy(() -> shop.validate(day(1, 22)))
                .isInstanceOfSatisfying(DateNotSelectableException.class, e -> assertThat(e.getStatus().reasonCode()).isEqualTo("STOCKTAKE"));

        BusinessCalendar anyDay = Calendars.always().build();
        assertThat(anyDay.isSelectable(day(1, 1))).isTrue();

        BusinessCalendarCatalog catalog = new BusinessCalendarCatalog(Map.of("shop", shop, "any", anyDay), 31);
        assertThat(catalog.require("shop")).isSameAs(shop);
        assertThat(catalog.calendars()).containsKeys("shop", "any");
        // A three-day span resolves, while the span from 1 January to 1 March below is refused
        // with an exception.
        assertThat(catalog.resolve("any", day(3, 1), day(3, 3))).hasSize(3);
        assertThatThrownBy(() -> catalog.require("ghost")).isInstanceOf(NotFoundException.class).hasMessage("Calendar not found: ghost");
        assertThatThrownBy(() -> catalog.resolve("any", day(1, 1), day(3, 1))).isInstanceOf(RuntimeException.class);
    }
}
