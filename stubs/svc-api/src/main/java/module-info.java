// Stand-in for the maker's module org.evdevia.svc.api, which can't be had: only the members this project calls.
module org.evdevia.svc.api {
	requires java.logging;

	exports org.evdevia.svc.api;
}
