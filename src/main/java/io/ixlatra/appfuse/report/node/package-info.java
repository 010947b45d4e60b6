/**
 * Marks the report node package as experimental through ExperimentalApi.
 */
@ExperimentalApi("REP-09\uff1a\u81f3\u5c11\u5169\u500b\u5be6\u969b\u5831\u8868\u9a57\u8b49\u5f8c\u8f49\u70ba\u7a69\u5b9a")
package io.ixlatra.appfuse.report.node;

import io.ixlatra.appfuse.annotation.ExperimentalApi;
