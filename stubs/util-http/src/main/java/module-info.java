// Stand-in for the maker's module org.evdevia.util.http, which can't be had: only the members this project calls.
module org.evdevia.util.http {
	requires transitive jakarta.servlet;

	exports org.evdevia.util.http;
	exports org.evdevia.util.http.ctxt;
	exports org.evdevia.util.http.sec;
}
