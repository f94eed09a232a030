/*
 * Reads documents from an OpenSearch index page by page through the scroll API and exposes them as
 * a lazy Java stream of AnnotatedMultiValueHashMap items. The instance fields hold the settings:
 * server URL, index name, query fragment, page size, field filters, element limit and scroll
 * timeout. The inner IndexSpliterator reads these settings, sends the first search, follows the
 * scroll id for later pages, annotates each hit with its origin and id, and deletes the scroll
 * when it ends. Server URL and index name must be set before stream() or stream4QueryResults() is
 * called. Static helpers build query fragments meant to sit inside a "query" object, and send
 * single HTTP requests to an index.
 */
package de.dfki.inquisitor.opensearch;

import com.jayway.jsonpath.JsonPath;

import de.dfki.inquisitor.collections.AnnotatedMultiValueHashMap;
import de.dfki.inquisitor.text.StringUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONValue;

import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.slf4j.LoggerFactory;

/**
 * Streams the documents of an OpenSearch index using the scroll API.
 */
public class OpenSearchIndexInput
{
    /**
     * Annotation key carried only by the marker item emitted after the last document.
     */
    public final static String CRAWL_FINISHED = "CrawlFinished";

    /**
     * Annotation key carried only by the marker item emitted before the first document.
     */
    public final static String CRAWL_STARTED = "CrawlStarted";

    /**
     * Annotation keys set on each emitted document: its id, source index and source server, plus
     * the total hit count when that is positive.
     */
    public final static String DATA_OBJECT_ID = "DataObjectId";

    public final static String DATA_OBJECT_SOURCE_INDEX_NAME = "DataObjectSourceIndexName";

    public final static String DATA_OBJECT_SOURCE_SERVER = "DataObjectSourceIndexServer";

    public final static String DATA_OBJECT_TOTAL_HITS = "DataObjectTotalHits";

    public final static String INDEX_NAME = "IndexName";

    /**
     * One marker instance per reader, so every stream() call on the same object emits this same
     * map.
     */
    @Getter
    final AnnotatedMultiValueHashMap<String, Object> m_crawlFinishedMarkerItem = new AnnotatedMultiValueHashMap<String, Object>()
                    .addAnnotation(CRAWL_FINISHED, "");

    @Getter
    final AnnotatedMultiValueHashMap<String, Object> m_crawlStartedMarkerItem = new AnnotatedMultiValueHashMap<String, Object>()
                    .addAnnotation(CRAWL_STARTED, "");

    /**
     * The spliterator counts emitted documents only when this value is positive, so zero, the
     * default -1 and any other value below zero all stream every hit.
     */
    @Setter
    @Getter
    // 0: Search all
    private int m_iMaxElements = -1;

    /**
     * Sent as the size of the first search request and also used to detect the last page, since a
     * page with fewer hits than this ends the stream.
     */
    @Setter
    @Getter
    private int m_iPageSize = 50;

    /**
     * Rendered as a quoted, comma-separated list into the exclude array of the _source filter; an
     * empty set gives an empty array.
     */
    @Setter
    @Getter
    private Set<String> m_sExcludeFields = new HashSet<>();

    /**
     * Rendered like the exclude set, but into the include array of the _source filter.
     */
    @Setter
    @Getter
    private Set<String> m_sIncludeFields = new HashSet<>();

    @Setter
    @Getter
    private String m_strIndexName;

    /**
     * A query fragment without outer braces, which the spliterator wraps as "query": {...}; a null
     * or blank value is replaced with the match_all fragment on the first page request.
     */
    @Setter
    @Getter

    private String m_strQuery = "\"match_all\": {}";

    /**
     * Keep-alive sent in the first search URL and again with each scroll continuation.
     */
    @Setter
    @Getter
    private String m_strScrollTimeOut = "150m";

    /**
     * Base URL to which "/" plus the index name or an endpoint path is appended.
     */
    @Setter
    @Getter
    private String m_strServerUrlWithPort;

	/**
     * e.g.: {"match_all": {}
     */
    public static String createQuery_All()
    {
        String strQuery = """
                "match_all": {}""";

        return strQuery;
    }

    public static String createQuery_All_NoChildDocs(final String strRelationshipJoinMappingName, final String strParentTypeName)
    {
        // Matches documents that either lack the join field or have it set to the parent type,
        // which leaves child documents out; the join field fills the first two placeholders and
        // the parent type the third.
        final String strQuery = """
                "bool": {
                	"should": [
                		{
                			"bool": {
                				"must_not": {
                					"exists": { "field": "%s" }
                				}
                			}
                		},
                		{
                			"term": { "%s": "%s" }
                		}
                	]
                }
                """.formatted(strRelationshipJoinMappingName, strRelationshipJoinMappingName, strParentTypeName);

        return strQuery;
    }

    public static String createQuery_ChildrenOfParent(final String strParentId, final String strRelationshipJoinMappingName, final String strParentTypeName, final String... straChildTypeNames)
    {
        // Child names are joined with quote, comma, space, quote inside the surrounding quotes, so
        // children a and b give ["a", "b"]; has_parent limits hits to children of the parent with
        // the given _id.
        final String strQuery = "\t\t\"bool\": {\n\t\t\t\"must\": [\n\t\t\t\t{\n\t\t\t\t\t\"has_parent\": {\n\t\t\t\t\t\t\"parent_type\": \"%s\",\n\t\t\t\t\t\t\"query\": {\n\t\t\t\t\t\t\t\"match\": {\n\t\t\t\t\t\t\t\t\"_id\": \"%s\"\n\t\t\t\t\t\t\t}\n\t\t\t\t\t\t}\n\t\t\t\t\t}\n\t\t\t\t},\n\t\t\t\t{\n\t\t\t\t\t\"terms\": {\n\t\t\t\t\t\t\"%s\": [\"%s\"]\n\t\t\t\t\t}\n\t\t\t\t}\n\t\t\t]\n\t\t}\n"
                .formatted(strParentTypeName, strParentId, strRelationshipJoinMappingName, String.join("\", \"", straChildTypeNames));

        return strQuery;
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    public static String createQuery_DocsFieldExistence(final HashSet<String> sFieldsMustExist, final HashSet<String> sFieldsMustNotExist)
    {
        // Picks a builder by which set is empty: no required fields uses the must_not builder, no
        // forbidden fields uses the must builder, and only when both have entries is the combined
        // bool built here.
        if (sFieldsMustExist == null || sFieldsMustExist.isEmpty())
        {
            return createQuery_DocsWithoutFields(sFieldsMustNotExist.toArray(new String[] {}));
        }
        else if (sFieldsMustNotExist == null || sFieldsMustNotExist.isEmpty())
        {
            return createQuery_DocsWithFields(sFieldsMustExist.toArray(new String[] {}));
        }
        else
        {
            StringBuilder sb = new StringBuilder();

            sb.append("\"bool\": {\n\t\"must\": [\n");

            // Each field becomes one exists clause and the clauses are joined with commas; HashSet
            // iteration decides their order.
            final String strExistQueries = sFieldsMustExist.stream()
                    .map(strField -> "{ \"exists\": { \"field\": \"%s\" } }".formatted(strField))
                    .collect(Collectors.joining(","));

            sb.append(strExistQueries);

            sb.append("\t],\n\t\"must_not\": [\n");

            final String strNotExistQueries = sFieldsMustNotExist.stream()
                    .map(strField -> "{ \"exists\": { \"field\": \"%s\" } }".formatted(strField))
                    .collect(Collectors.joining(","));

            sb.append(strNotExistQueries);

            sb.append("]}");

            return sb.toString();
        }
    }

    /**
     * Builds a match query on one field; the field name is inserted as given.
     */
    public static String createQuery_DocsWithFieldValue(final String strField, final String strValue)
    {
        // The value is escaped, so quotes and backslashes, as in file paths, stay part of it.
        final String strQuery = """
        		"match": {
        			"%s": {
        				"query": "%s"
        			}
        		}
                """.formatted(strField, JSONValue.escape(strValue));

        return strQuery;
    }

    public static String createQuery_DocsWithFields(final String... strFields)
    {
        StringBuilder sb = new StringBuilder();

        // With no fields, the must array is empty.
        sb.append("\t\"bool\": {\n\t\"must\": [\n");

        final String strExistQueries = Stream.of(strFields)
                .map(strField -> "{ \"exists\": { \"field\": \"%s\" } }".formatted(strField))
                .collect(Collectors.joining(","));

        sb.append(strExistQueries);

        sb.append("]}");

        return sb.toString();
    }

    public static String createQuery_DocsWithoutFields(final String... straFields)
    {
        StringBuilder sb = new StringBuilder();

        sb.append("""
        		"bool": {
        			"must_not": [
                		""");

        final String strExistQueries = Stream.of(straFields)
                .map(strField -> "{ \"exists\": { \"field\": \"%s\" } }".formatted(strField))
                .collect(Collectors.joining(","));

        sb.append(strExistQueries);

        sb.append("]}");

        return sb.toString();
    }

    public static String createQuery_Orphans(final String strRelationshipJoinMappingName, final String strParentTypeName, final String... straChildTypeNames)
    {
        // Selects documents whose join field holds one of the child types but which have no parent
        // of the given type, because must_not wraps has_parent around match_all.
        final String strQuery = "\t\t\"bool\": {\n\t\t\t\"filter\": [\n\t\t\t\t{\n\t\t\t\t\t\"terms\": {\n\t\t\t\t\t\t\"%s\": [\"%s\"]\n\t\t\t\t\t}\n\t\t\t\t}\n\t\t\t],\n\t\t\t\"must_not\": [\n\t\t\t\t{\n\t\t\t\t\t\"has_parent\": {\n\t\t\t\t\t\t\"parent_type\": \"%s\",\n\t\t\t\t\t\t\"query\": {\n\t\t\t\t\t\t\t\"match_all\": {}\n\t\t\t\t\t\t}\n\t\t\t\t\t}\n\t\t\t\t}\n\t\t\t]\n\t\t}\n"
                .formatted(strRelationshipJoinMappingName, String.join("\", \"", straChildTypeNames), strParentTypeName);

        return strQuery;
    }

    public static String createQuery_ParentDocs(final String strRelationshipJoinMappingName, final String strParentTypeName)
    {
        // Exact term match on the join field, so only documents stored as the parent type match.
        final String strQuery = "\t\t\"term\": {\n\t\t\t\"%s\": \"%s\"\n\t\t}\n"
                .formatted(strRelationshipJoinMappingName, strParentTypeName);

        return strQuery;
    }

    public static void refreshOpenSearchIndex(final String strUrl2Index)
    {
        // Passes an empty query because the GET branch rejects a body, and passes false as the
        // refresh flag so that this call starts no further refresh.
        sendOpenSearchQuery("", strUrl2Index, "/_refresh", HttpMethod.GET, false);
    }

    public static String sendOpenSearchQuery(final String strQuery, final String strUrl2Index, final String strUrlEndpointPlusParams, final HttpMethod httpMethod, final boolean bRefreshAfterWards, final String... straHeaderAttValPairs)
    {
        int iStatusCode = 0;
        String strSuffix = "";
        // Normalizes the endpoint so that one slash joins it to the index URL: "_refresh" and
        // "/_refresh" both give strUrl2Index + "/_refresh", while null or empty leaves the URL
        // unchanged.
        if ((strUrlEndpointPlusParams == null) || strUrlEndpointPlusParams.isEmpty())
        {
            strSuffix = "";
        }
        else if (strUrlEndpointPlusParams.startsWith("/"))
        {
            strSuffix = strUrlEndpointPlusParams;
        }
        else
        {
            strSuffix = "/" + strUrlEndpointPlusParams;
        }

        final String strUrlIndexEndpoint = strUrl2Index + strSuffix;

        try
        {
            Request request;
            if (httpMethod == HttpMethod.GET)
            {
                // A non-blank query together with GET fails before any network call.
                if (!StringUtils.nullOrWhitespace(strQuery))
                {
                    throw new RuntimeException("GET request with body is not allowed");
                }

                request = Request.Get(strUrlIndexEndpoint);
            }
            else if (httpMethod == HttpMethod.POST)
            {
                request = Request.Post(strUrlIndexEndpoint).bodyString(strQuery, ContentType.APPLICATION_JSON);
            }
            else if (httpMethod == HttpMethod.PUT)
            {
                request = Request.Put(strUrlIndexEndpoint).bodyString(strQuery, ContentType.APPLICATION_JSON);
            }
            else if (httpMethod == HttpMethod.DELETE)
            {
                request = Request.Delete(strUrlIndexEndpoint);
            }
            else
            {
                throw new RuntimeException("Unknown http method");
            }

            // Header arguments are read in pairs, with index i as the header name and i + 1 as its
            // value.
            if ((straHeaderAttValPairs != null) && (straHeaderAttValPairs.length > 0))
            {
                for (int i = 0; i < straHeaderAttValPairs.length; i += 2)
                {
                    final String strHeaderName = straHeaderAttValPairs[i];
                    final String strHeaderValue = straHeaderAttValPairs[i + 1];

                    request.addHeader(strHeaderName, strHeaderValue);
                }
            }

            final HttpResponse response = request.execute().returnResponse();

            iStatusCode = response.getStatusLine().getStatusCode();
            final String strResponseBody = EntityUtils.toString(response.getEntity());

            // A 404 body is returned like a success; any other status of 400 or above throws, with
            // the body as the message.
            if ((iStatusCode >= 400) && (iStatusCode != 404))
            {
                throw new RuntimeException(strResponseBody);
            }

            // The refresh runs only after a response that did not throw, and it targets
            // strUrl2Index, so that argument has to be the index URL.
            if (bRefreshAfterWards)
            {
                refreshOpenSearchIndex(strUrl2Index);
            }

            return strResponseBody;
        }
        catch (Exception e)
        {
            // Every failure, including the method and status exceptions raised above, is logged
            // with method, URL, status and query and then rethrown wrapped; the status stays 0
            // when no response arrived.
            LoggerFactory.getLogger(OpenSearchIndexInput.class.getName())
                    .error("Error while sending a http %s request to '%s'. Status code: %s. Query:\n%s".formatted(httpMethod, strUrlIndexEndpoint, iStatusCode, strQuery), e);
            throw new RuntimeException(e);
        }
    }

    public static Stream<AnnotatedMultiValueHashMap<String, Object>> stream(final String serverWithPort, final String indexName, final Set<String> sIncludeFields, final HashSet<String> sExcludeFields)
    {
        // Configures a fresh reader with the given server, index and field filters and returns its
        // marker-framed stream; query, page size and limit keep their defaults.
        final Stream<AnnotatedMultiValueHashMap<String, Object>> stream = new OpenSearchIndexInput()
                .setServerUrlWithPort(serverWithPort)
                .setIndexName(indexName)
                .setIncludeFields(sIncludeFields)
                .setExcludeFields(sExcludeFields)
                .stream();

        return stream;
    }

    /**
     * Streams the documents of the index, framed by the crawl started and the crawl finished marker items.
     */
    public Stream<AnnotatedMultiValueHashMap<String, Object>> stream()
    {
        // Stream.concat is lazy, so the started marker reaches the consumer before any page
        // request, and the finished marker follows only after the spliterator reports no more
        // hits.
        final Stream<AnnotatedMultiValueHashMap<String, Object>> stream = Stream.concat(Stream.of(m_crawlStartedMarkerItem), Stream.concat(createStream(), Stream.of(m_crawlFinishedMarkerItem)));

        return stream;
    }

    public Stream<AnnotatedMultiValueHashMap<String, Object>> stream4QueryResults()
    {
        // The same documents as stream(), without the two marker items.
        return createStream();
    }

    /**
     * Returns a lazy stream over the documents matching the current query.
     */
    protected Stream<AnnotatedMultiValueHashMap<String, Object>> createStream()
    {
        // Checked when the stream is created rather than when it is consumed, so a missing server
        // or index fails at once.
        if ((m_strServerUrlWithPort == null) || (m_strIndexName == null))
        {
            throw new IllegalStateException("Server and index name must be set before calling stream()");
        }

        // Long.MAX_VALUE marks the size as unknown, and false requests a sequential stream; no
        // request goes out until a terminal operation pulls the first element.
        long lEst = Long.MAX_VALUE;
        final Stream<AnnotatedMultiValueHashMap<String, Object>> stream = StreamSupport.stream(new IndexSpliterator(lEst, 0), false);

        return stream;
    }

    protected String sendHttpRequest4Page(final String strEsUrlEndpointWithParams, final String strQuery4page) throws IOException
    {
        try
        {
            final HttpResponse response = Request.Post(strEsUrlEndpointWithParams)
                    .bodyString(strQuery4page, ContentType.APPLICATION_JSON)
                    .execute()
                    .returnResponse();

            final int iStatusCode = response.getStatusLine().getStatusCode();
            final String strResponseBody = EntityUtils.toString(response.getEntity());

            // Unlike sendOpenSearchQuery, a 404 fails here too; each error is rethrown wrapped
            // with the URL and the page query.
            if (iStatusCode >= 400)
            {
                throw new RuntimeException(strResponseBody);
            }

            return strResponseBody;
        }
        catch (Exception e)
        {
            throw new RuntimeException("Error while getting documents pagewise from '%s'. Query:\n%s".formatted(strEsUrlEndpointWithParams, strQuery4page), e);
        }
    }

	/**
     * Sets server and index name and streams the documents of the index, framed by the marker items.
     */
    protected Stream<AnnotatedMultiValueHashMap<String, Object>> stream(final String serverWithPort, final String indexName)
    {
        // Overwrites this instance's server and index, and later streams from this reader use them
        // too.
        m_strServerUrlWithPort = serverWithPort;
        m_strIndexName = indexName;

        return stream();
    }

    public enum HttpMethod
    {
        /**
         * Selects the request branch in sendOpenSearchQuery; only POST and PUT send the query as a
         * JSON body.
         */
        DELETE, GET, POST, PUT;
    }

    /**
     * Pages through the search hits with the scroll API and deletes the scroll when done.
     */
    class IndexSpliterator extends Spliterators.AbstractSpliterator<AnnotatedMultiValueHashMap<String, Object>>
    {
        /**
         * True when the next advance has to fetch a page; set again after the last hit of a full
         * page.
         */
        boolean m_bPerformHttpRequestNextAdvance = true;

        JSONArray m_currentHits4Page;

        int m_iCurrentIndex4Page = 0;

        /**
         * Taken from hits.total.value and copied into each document's annotations when it is
         * positive.
         */
        int m_iTotalHits = 0;

        /**
         * Set when the last hit was handed on; that advance already deletes the scroll, and every
         * later one returns false.
         */
        boolean m_bLastHitEmitted = false;

        /**
         * Counts emitted documents, and only while a positive limit is set.
         */
        long m_lCurrentIndex = 0;

        /**
         * Null until the first response arrives; once set, later requests use scroll continuation,
         * and the final delete uses this id.
         */
        String m_strCurrentScrollId = null;

        /**
         * The field initializer runs when the spliterator is constructed, so it captures the
         * server, index and timeout in effect when createStream was called.
         */
        String m_strEsUrlWithScroll = m_strServerUrlWithPort + "/" + m_strIndexName + "/_search?scroll=" + m_strScrollTimeOut;

        public IndexSpliterator(long est, int additionalCharacteristics)
        {
            super(est, additionalCharacteristics);
        }

        @SneakyThrows
        @Override
        public boolean tryAdvance(Consumer<? super AnnotatedMultiValueHashMap<String, Object>> action)
        {
            if (m_bLastHitEmitted)
            {
                return false;
            }
            // Read by the finally block, where false means this call ended the stream without
            // handing on a hit.
            boolean bReturnValue = true;

            try
            {
                if (m_bPerformHttpRequestNextAdvance)
                {
                    String strIncludeFields = "";
                    if (m_sIncludeFields != null)
                    {
                        // For include fields title and body this yields "title", "body"; the set's
                        // iteration order decides the sequence.
                        strIncludeFields = m_sIncludeFields.stream().map(s -> "\"" + s + "\"").reduce((s1, s2) -> s1 + ", " + s2).orElse("");
                    }

                    String strExcludeFields = "";
                    if (m_sExcludeFields != null)
                    {
                        strExcludeFields = m_sExcludeFields.stream().map(s -> "\"" + s + "\"").reduce((s1, s2) -> s1 + ", " + s2).orElse("");
                    }

                    // The fallback is written back to the field, so the reader keeps match_all for
                    // later streams as well.
                    if ((m_strQuery == null) || m_strQuery.isBlank())
                    {
                        m_strQuery = createQuery_All();
                    }

                    String strQuery4Page;
                    // The first page sends a full search with size, the _source filter and the
                    // wrapped query; later pages send only the keep-alive and the scroll id.
                    if (m_strCurrentScrollId == null)
                    {
                        strQuery4Page = """
                                {"size": %d, "_source": { "include": [%s], "exclude": [%s]}, "query": {%s}}""".formatted(m_iPageSize, strIncludeFields, strExcludeFields, m_strQuery);
                    }
                    else
                    {
                        // Continuations go to the server-wide scroll endpoint, and the field keeps
                        // this URL for all later pages.
                        m_strEsUrlWithScroll = m_strServerUrlWithPort + "/_search/scroll";
                        strQuery4Page = """
                                {"scroll": "%s", "scroll_id": "%s"}""".formatted(m_strScrollTimeOut, m_strCurrentScrollId);
                    }

                    // Refreshes the index before each page request so that earlier writes are
                    // visible to the search, which costs one extra GET per page.
                    OpenSearchIndexInput.refreshOpenSearchIndex(m_strServerUrlWithPort + "/" + m_strIndexName);

                    final String strJsonResponse4Page = sendHttpRequest4Page(m_strEsUrlWithScroll, strQuery4Page);

                    // Convert json string to java objects
                    m_strCurrentScrollId = JsonPath.read(strJsonResponse4Page, "$._scroll_id");
                    m_currentHits4Page = JsonPath.read(strJsonResponse4Page, "$.hits.hits");

                    // When this value is null, the previous total is kept.
                    final Integer iTotalHits = JsonPath.read(strJsonResponse4Page, "$.hits.total.value");
                    if (iTotalHits != null)
                    {
                        m_iTotalHits = iTotalHits;
                    }

                    m_bPerformHttpRequestNextAdvance = false;
                }

                // An empty page ends the stream; this happens on the first page of an empty
                // result, or after a page that held exactly m_iPageSize hits.
                if (m_currentHits4Page.isEmpty())
                {
                    bReturnValue = false;
                    return false;
                }

                // Each hit is read as a map: its _source becomes the document content, and its _id
                // becomes an annotation.
                final LinkedHashMap<String, Object> lhsSourceOfDoc = (LinkedHashMap<String, Object>) ((LinkedHashMap<String, Object>) m_currentHits4Page.get(m_iCurrentIndex4Page)).get("_source");

                final AnnotatedMultiValueHashMap<String, Object> mhsDocument = new AnnotatedMultiValueHashMap<>();

                mhsDocument.getAnnotations().put(DATA_OBJECT_SOURCE_SERVER, m_strServerUrlWithPort);
                mhsDocument.getAnnotations().put(DATA_OBJECT_SOURCE_INDEX_NAME, m_strIndexName);
                if (m_iTotalHits > 0)
                {
                    mhsDocument.getAnnotations().put(DATA_OBJECT_TOTAL_HITS, String.valueOf(m_iTotalHits));
                }

                final String strDocId = ((LinkedHashMap<String, Object>) m_currentHits4Page.get(m_iCurrentIndex4Page)).get("_id").toString();
                mhsDocument.getAnnotations().put(DATA_OBJECT_ID, strDocId);

                mhsDocument.addConvert(lhsSourceOfDoc);
                action.accept(mhsDocument);

                // The limit is checked after the document was handed to the consumer, so exactly
                // m_iMaxElements documents are emitted. This advance handed on a hit, so it
                // returns true, and the next one ends the stream.
                if (m_iMaxElements > 0)
                {
                    m_lCurrentIndex++;
                    if (m_lCurrentIndex >= m_iMaxElements)
                    {
                        m_bLastHitEmitted = true;
                        return true;
                    }
                }

                m_iCurrentIndex4Page++;

                // With page size 50 and 120 hits, the pages hold 50, 50 and 20, and the short
                // third page marks the end; with exactly 100 hits, the second full page triggers
                // one more request, which returns an empty page.
                if (m_iCurrentIndex4Page >= m_currentHits4Page.size())
                {
                    if (m_currentHits4Page.size() < m_iPageSize)
                    {
                        // all hits have been retrieved; the next advance returns false
                        m_bLastHitEmitted = true;
                        return true;
                    }

                    // fetch the next page on the next advance
                    m_iCurrentIndex4Page = 0;
                    m_bPerformHttpRequestNextAdvance = true;
                }

                return true;
            }
            finally
            {
                // Every end deletes the scroll on the server, whether hits ran out or the limit was
                // reached. Exceptions leave the return value true and skip the delete.
                if (!bReturnValue || m_bLastHitEmitted)
                {
                    // Delete current scroll
                    final String strEndPoint = m_strServerUrlWithPort + "/_search/scroll/" + m_strCurrentScrollId;
                    // Deletes the scroll named by the id from the last response received.
                    final HttpResponse response = Request.Delete(strEndPoint).execute().returnResponse();
                    final int iStatusCode = response.getStatusLine().getStatusCode();
                    final String strResponseBody = EntityUtils.toString(response.getEntity());

                    // An error status here throws even though the hit was already handed to the
                    // consumer.
                    if (iStatusCode >= 400)
                    {
                        throw new RuntimeException("Error while deleting the current scroll by sending a http DELETE request to '%s'. Response:\n%s".formatted(strEndPoint, strResponseBody));
                    }
                }
            }
        }
    }
}
