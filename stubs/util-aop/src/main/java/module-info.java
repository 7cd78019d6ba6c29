// Stand-in for the maker's module org.evdevia.util.aop, which can't be had: only the members this project calls.
module org.evdevia.util.aop {
	exports org.evdevia.util.aop;
	exports org.evdevia.util.aop.i18n;
}
