package io.ixlatra.appfuse.example;

import io.ixlatra.appfuse.error.StandardRestExceptionHandler;

import org.springframework.web.bind.annotation.RestControllerAdvice;

/** REST errors as RFC 9457 problem details, through the library's handler. */
@RestControllerAdvice
public class ExampleErrors extends StandardRestExceptionHandler {
}
