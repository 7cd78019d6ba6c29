/**
 * Declares the AWS HTTP client module and exports its main, core, KMS and STS packages.
 */
@SuppressWarnings("preview")
module org.evdevia.http.aws {
	requires transitive java.logging;
	requires java.net.http;

	exports org.evdevia.http.aws.main;
	exports org.evdevia.http.aws;
    exports org.evdevia.http.aws.kms;
    exports org.evdevia.http.aws.sts;
}
