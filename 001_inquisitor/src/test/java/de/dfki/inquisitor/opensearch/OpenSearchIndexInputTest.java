/*
 * Runs the index reader against a real embedded OpenSearch node, started once for the class in a
 * temporary folder on free ports. Setup fills "docs" with 23 documents, more than one scroll page,
 * and "family" with parents, routed children, an orphan and documents without the join field, then
 * refreshes both so they are searchable. Tests stream whole indices with start and end markers,
 * stream only query results, check each query builder against the family data and drive
 * sendOpenSearchQuery with each HTTP method. Node statistics on fetches and open scroll contexts
 * show how many pages were read and that each scroll was cleared.
 */
package de.dfki.inquisitor.opensearch;

import static de.dfki.inquisitor.opensearch.OpenSearchIndexInput.HttpMethod.*;
import static de.dfki.inquisitor.opensearch.OpenSearchIndexInput.sendOpenSearchQuery;
import static org.junit.jupiter.api.Assertions.*;

import com.jayway.jsonpath.JsonPath;

import de.dfki.inquisitor.collections.AnnotatedMultiValueHashMap;
import de.dfki.inquisitor.stubs.EmbeddedOpenSearchNode;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OpenSearchIndexInputTest
{
    /**
     * Shared by all tests; set in startNode and closed in stopNode.
     */
    static EmbeddedOpenSearchNode node;
    /**
     * Base URL of the node, the prefix of every request.
     */
    static String server;

    @BeforeAll
    static void startNode(@TempDir Path home) throws Exception
    {
        node = new EmbeddedOpenSearchNode(home, EmbeddedOpenSearchNode.freePort(), EmbeddedOpenSearchNode.freePort());
        server = node.getUrl();

        // 23 documents, more than one page
        sendOpenSearchQuery("{\"settings\": {\"number_of_shards\": 1}}", server + "/docs", "", PUT, false);
        // Document i has title "doc i", tags "ti" and "all", and n = i, so range queries on n can
        // count hits.
        for (int i = 0; i < 23; i++)
            sendOpenSearchQuery("{\"title\": \"doc %d\", \"tags\": [\"t%d\", \"all\"], \"n\": %d}".formatted(i, i, i), server + "/docs", "_doc/" + i, PUT, false);

        // parents, children, an orphan and documents without the join field
        sendOpenSearchQuery("""
                {"settings": {"number_of_shards": 1}, "mappings": {"properties": {
                "relation": {"type": "join", "relations": {"parent": "child"}}, "color": {"type": "keyword"}, "size": {"type": "integer"}}}}""", server + "/family", "", PUT, false);
        // Each row holds id, routing value and source; children are routed by their parent's id so
        // they land on its shard, and o1 points at a parent that has no document.
        final String[][] docs = {{"p1", "", "{\"relation\": \"parent\", \"color\": \"red\"}"}, {"p2", "", "{\"relation\": \"parent\", \"size\": 3}"},
                {"c1", "p1", "{\"relation\": {\"name\": \"child\", \"parent\": \"p1\"}, \"color\": \"red\", \"size\": 1}"},
                {"c2", "p1", "{\"relation\": {\"name\": \"child\", \"parent\": \"p1\"}}"}, {"c3", "p2", "{\"relation\": {\"name\": \"child\", \"parent\": \"p2\"}, \"color\": \"blue\"}"},
                {"o1", "gone", "{\"relation\": {\"name\": \"child\", \"parent\": \"gone\"}}"}, {"n1", "", "{\"color\": \"blue\", \"size\": 2}"}, {"n2", "", "{\"other\": true}"}};
        for (String[] doc : docs)
            sendOpenSearchQuery(doc[2], server + "/family", "_doc/" + doc[0] + (doc[1].isEmpty() ? "" : "?routing=" + doc[1]), PUT, false);
        // Refresh makes the new documents visible to search before any test runs.
        OpenSearchIndexInput.refreshOpenSearchIndex(server + "/docs");
        OpenSearchIndexInput.refreshOpenSearchIndex(server + "/family");
    }

    @AfterAll
    static void stopNode() throws Exception
    {
        node.close();
    }

    /**
     * Reads one search statistic of the first node from the node stats; with a single node that
     * covers the whole cluster.
     */
    static int searchStat(String strStat)
    {
        final String strStats = sendOpenSearchQuery("", server, "_nodes/stats/indices/search", GET, false);
        // The wildcard over node ids yields a list, of which the first value is taken.
        return JsonPath.<List<Integer>>read(strStats, "$.nodes.*.indices.search." + strStat).get(0);
    }

    static Set<String> ids(List<AnnotatedMultiValueHashMap<String, Object>> documents)
    {
        // A TreeSet sorts the ids and drops duplicates, so its size counts distinct documents.
        return documents.stream().map(doc -> doc.getAnnotations().get(OpenSearchIndexInput.DATA_OBJECT_ID)).collect(Collectors.toCollection(TreeSet::new));
    }

    /** Reads the stream item by item with hasNext and next, as an iterator's user does. */
    static List<AnnotatedMultiValueHashMap<String, Object>> iterate(OpenSearchIndexInput input)
    {
        final List<AnnotatedMultiValueHashMap<String, Object>> items = new ArrayList<>();
        for (Iterator<AnnotatedMultiValueHashMap<String, Object>> iterator = input.stream().iterator(); iterator.hasNext();)
            items.add(iterator.next());
        return items;
    }

    static Set<String> query(String strQuery)
    {
        // Uses stream4QueryResults, which yields no markers, on the family index.
        return ids(new OpenSearchIndexInput().setServerUrlWithPort(server).setIndexName("family").setQuery(strQuery).stream4QueryResults().collect(Collectors.toList()));
    }

    @Test
    void streamGivesEveryDocumentOnceBetweenTheMarkersAndClearsTheScroll()
    {
        // fetch_total is read before streaming so only this test's fetches are counted.
        final int iFetchesBefore = searchStat("fetch_total");
        final OpenSearchIndexInput input = new OpenSearchIndexInput().setServerUrlWithPort(server).setIndexName("docs").setPageSize(5);
        final List<AnnotatedMultiValueHashMap<String, Object>> items = input.stream().collect(Collectors.toList());

        // 23 documents plus the start marker and the end marker.
        assertEquals(25, items.size());
        // The markers are the very objects the input hands out through its getters.
        assertSame(input.getCrawlStartedMarkerItem(), items.get(0));
        assertTrue(items.get(0).getAnnotations().containsKey(OpenSearchIndexInput.CRAWL_STARTED));
        assertSame(input.getCrawlFinishedMarkerItem(), items.get(24));
        assertTrue(items.get(24).getAnnotations().containsKey(OpenSearchIndexInput.CRAWL_FINISHED));

        final List<AnnotatedMultiValueHashMap<String, Object>> documents = items.subList(1, 24);
        assertEquals(23, ids(documents).size());
        final AnnotatedMultiValueHashMap<String, Object> doc7 = documents.stream().filter(d -> d.getAnnotations().get(OpenSearchIndexInput.DATA_OBJECT_ID).equals("7")).findFirst().get();
        assertEquals(server, doc7.getAnnotations().get(OpenSearchIndexInput.DATA_OBJECT_SOURCE_SERVER));
        assertEquals("docs", doc7.getAnnotations().get(OpenSearchIndexInput.DATA_OBJECT_SOURCE_INDEX_NAME));
        // The total hit count comes as a string annotation.
        assertEquals("23", doc7.getAnnotations().get(OpenSearchIndexInput.DATA_OBJECT_TOTAL_HITS));
        // Field values arrive as lists: one entry for a single value, all entries for an array.
        assertEquals(List.of("doc 7"), doc7.get("title"));
        assertEquals(List.of("t7", "all"), doc7.get("tags"));

        // pages of 5, 5, 5, 5 and 3 documents
        assertEquals(5, searchStat("fetch_total") - iFetchesBefore);
        // No scroll context stays open after the last page.
        assertEquals(0, searchStat("scroll_current"));

        // the last document of the short last page comes before the end marker, not in its place
        final List<AnnotatedMultiValueHashMap<String, Object>> iterated = iterate(input);
        assertEquals(25, iterated.size());
        assertEquals(ids(documents), ids(iterated.subList(1, 24)));
        assertSame(input.getCrawlFinishedMarkerItem(), iterated.get(24));
        // Iterating to the end clears its scroll as well.
        assertEquals(0, searchStat("scroll_current"));
    }

    @Test
    void includeExcludeMaxElementsAndExactPageMultiples()
    {
        // The first item, the start marker, is skipped, and limit 23 keeps the end marker out; n
        // is both included and excluded.
        final List<AnnotatedMultiValueHashMap<String, Object>> included = OpenSearchIndexInput.stream(server, "docs", Set.of("title", "n"), new HashSet<>(Set.of("n")))
                .skip(1).limit(23).collect(Collectors.toList());
        // Every document keeps only title, so the exclusion wins over the inclusion of n.
        assertTrue(included.stream().allMatch(doc -> doc.keySet().equals(Set.of("title"))));

        // Pages of 4 with at most 6 elements stop inside the second page.
        final OpenSearchIndexInput limited = new OpenSearchIndexInput().setServerUrlWithPort(server).setIndexName("docs").setPageSize(4).setMaxElements(6);
        // Six query results, without markers.
        assertEquals(6, limited.stream4QueryResults().count());
        // The scroll is cleared even though the second page was not read to its end.
        assertEquals(0, searchStat("scroll_current"));
        final List<AnnotatedMultiValueHashMap<String, Object>> iterated = iterate(limited);
        // Six documents plus both markers.
        assertEquals(8, iterated.size());
        assertEquals(6, ids(iterated.subList(1, 7)).size());
        assertEquals(0, searchStat("scroll_current"));

        // 23 documents of the query n < 20: 20 hits, exactly 4 pages of 5, then an empty page
        final OpenSearchIndexInput exact = new OpenSearchIndexInput().setServerUrlWithPort(server).setIndexName("docs").setPageSize(5).setQuery("\"range\": {\"n\": {\"lt\": 20}}");
        // Only documents with n from 0 to 19 match.
        assertEquals(20, ids(exact.stream4QueryResults().collect(Collectors.toList())).size());
        // The scroll is cleared even when the end is found on an empty page.
        assertEquals(0, searchStat("scroll_current"));
    }

    @Test
    void queryBuildersSelectTheirDocuments()
    {
        // All eight family documents, whatever their join field.
        assertEquals(Set.of("c1", "c2", "c3", "n1", "n2", "o1", "p1", "p2"), query(OpenSearchIndexInput.createQuery_All()));
        // Everything that is not a child: both parents and the two documents without the join
        // field.
        assertEquals(Set.of("n1", "n2", "p1", "p2"), query(OpenSearchIndexInput.createQuery_All_NoChildDocs("relation", "parent")));
        assertEquals(Set.of("p1", "p2"), query(OpenSearchIndexInput.createQuery_ParentDocs("relation", "parent")));
        // Only the children routed to p1; c3 belongs to p2.
        assertEquals(Set.of("c1", "c2"), query(OpenSearchIndexInput.createQuery_ChildrenOfParent("p1", "relation", "parent", "child")));
        // o1 names a parent id that has no document.
        assertEquals(Set.of("o1"), query(OpenSearchIndexInput.createQuery_Orphans("relation", "parent", "child")));
        // Both fields are required, and only c1 and n1 have color and size.
        assertEquals(Set.of("c1", "n1"), query(OpenSearchIndexInput.createQuery_DocsWithFields("color", "size")));
        // Neither field may be present: c2, n2 and o1 have no color and no size.
        assertEquals(Set.of("c2", "n2", "o1"), query(OpenSearchIndexInput.createQuery_DocsWithoutFields("color", "size")));
        assertEquals(Set.of("c1", "p1"), query(OpenSearchIndexInput.createQuery_DocsWithFieldValue("color", "red")));
        // The first set must exist and the second must be missing, so p1 and c3, with color but no
        // size, match, while c1 and n1 drop out for their size.
        assertEquals(Set.of("c3", "p1"), query(OpenSearchIndexInput.createQuery_DocsFieldExistence(new HashSet<>(Set.of("color")), new HashSet<>(Set.of("size")))));
        // An empty missing-set only requires color.
        assertEquals(Set.of("c1", "c3", "n1", "p1"), query(OpenSearchIndexInput.createQuery_DocsFieldExistence(new HashSet<>(Set.of("color")), new HashSet<>())));
        // A null required set only asks that size is missing.
        assertEquals(Set.of("c2", "c3", "n2", "o1", "p1"), query(OpenSearchIndexInput.createQuery_DocsFieldExistence(null, new HashSet<>(Set.of("size")))));
    }

    @Test
    void sendQueryWithEachMethodHeadersAndRefresh()
    {
        final String strIndex = server + "/crud";
        // Trailing arguments add request headers as name and value pairs.
        final String strCreated = sendOpenSearchQuery("{\"mappings\": {\"properties\": {\"name\": {\"type\": \"keyword\"}}}}", strIndex, "", PUT, false, "Accept", "application/json");
        assertEquals(Boolean.TRUE, JsonPath.read(strCreated, "$.acknowledged"));

        final String strAdded = sendOpenSearchQuery("{\"name\": \"first\"}", strIndex, "/_doc", POST, true);
        // The generated document id is read from the answer.
        final String strId = JsonPath.read(strAdded, "$._id");
        // refreshed afterwards, so the search sees it at once
        assertEquals(1, (int) JsonPath.read(sendOpenSearchQuery("", strIndex, "_search", GET, false), "$.hits.total.value"));
        // A null body works for GET as well.
        assertEquals("first", JsonPath.read(sendOpenSearchQuery(null, strIndex, "_doc/" + strId, GET, false), "$._source.name"));

        sendOpenSearchQuery("", strIndex, "_doc/" + strId, DELETE, false);
        // The delete ran without the refresh flag, so an explicit refresh makes the removal
        // visible to the search.
        OpenSearchIndexInput.refreshOpenSearchIndex(strIndex);
        assertEquals(0, (int) JsonPath.read(sendOpenSearchQuery("", strIndex, "_search", GET, false), "$.hits.total.value"));
        // 404 is no error: its body comes back
        assertEquals(Boolean.FALSE, JsonPath.read(sendOpenSearchQuery("", strIndex, "_doc/" + strId, GET, false), "$.found"));

        sendOpenSearchQuery("", strIndex, "", DELETE, false);
        // A missing index also comes back as its error body rather than as an exception.
        assertTrue(sendOpenSearchQuery("", strIndex, "", GET, false).contains("index_not_found_exception"));
    }

    @Test
    void mistakesRaise()
    {
        // A GET request must carry no body, and the exception from that check is the cause of the
        // RuntimeException.
        final RuntimeException getWithBody = assertThrows(RuntimeException.class, () -> sendOpenSearchQuery("{\"query\": {}}", server + "/docs", "_search", GET, false));
        assertEquals("GET request with body is not allowed", getWithBody.getCause().getMessage());

        // Creating an index that already exists gives an error answer that raises, with the
        // server's message in the cause.
        final RuntimeException badRequest = assertThrows(RuntimeException.class, () -> sendOpenSearchQuery("{}", server + "/docs", "", PUT, false));
        assertTrue(badRequest.getCause().getMessage().contains("resource_already_exists_exception"));

        // With no index name set, stream refuses with an IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new OpenSearchIndexInput().setServerUrlWithPort(server).stream());
        // With no server set, the query stream refuses likewise.
        assertThrows(IllegalStateException.class, () -> new OpenSearchIndexInput().setIndexName("docs").stream4QueryResults());
    }
}
