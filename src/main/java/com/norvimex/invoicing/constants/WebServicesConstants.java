package com.norvimex.invoicing.constants;

/**
 * The constants of the web-service clients.
 */
public interface WebServicesConstants {
}
