/*
 * Serves a small REST API under /api. Login trades a username and password for access and refresh
 * tokens through LoginService, and logout hands the bearer token back to that service. The me
 * endpoint echoes the authenticated user with a configured greeting, and report builds a short
 * PDF. One renderer, built with the controller, is shared by every report request.
 */
package io.ixlatra.appfuse.example;

import io.ixlatra.appfuse.env.Environ;
import io.ixlatra.appfuse.measure.Length;
import io.ixlatra.appfuse.report.FontSource;
import io.ixlatra.appfuse.report.PdfReportRenderer;
import io.ixlatra.appfuse.report.RenderOptions;
import io.ixlatra.appfuse.report.ReportDocument;
import io.ixlatra.appfuse.report.ReportFonts;
import io.ixlatra.appfuse.report.ReportRenderer;
import io.ixlatra.appfuse.report.node.Text;
import io.ixlatra.appfuse.report.web.ReportResponses;
import io.ixlatra.appfuse.security.auth.LoginService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
public class ExampleController {

    /** Debian's fonts-dejavu-core; the report embeds it. */
    private static final Path FONT = Path.of("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");

    private final LoginService loginService;
    /**
     * The only font family is DejaVu Sans with just a regular face, read from FONT and embedded in
     * each rendered PDF.
     */
    private final ReportRenderer reports = PdfReportRenderer.create(
            ReportFonts.builder().family("DejaVu Sans", f -> f.regular(FontSource.file(FONT))).build());

    public ExampleController(LoginService loginService) {
        this.loginService = loginService;
    }

    public record Credentials(String username, String password) {
    }

    @PostMapping("/login")
    public Map<String, String> login(@RequestBody Credentials credentials) {
        try {
            LoginService.LoginResult result = loginService.login(credentials.username(), credentials.password(), "example");
            // Map.of rejects null values, so a login result without either token throws here
            // instead of returning a partial map.
            return Map.of("accessToken", result.accessToken(), "refreshToken", result.refreshToken());
        } finally {
            // The login service leaves the authentication on this request thread.
            SecurityContextHolder.clearContext();
        }
    }

    @PostMapping("/logout")
    public Map<String, Boolean> logout(@RequestHeader("Authorization") String authorization) {
        // The header is expected to read "Bearer <token>". The first seven characters are cut off
        // without being checked, and a header shorter than seven characters throws.
        loginService.logout(authorization.substring("Bearer ".length()));
        return Map.of("loggedOut", true);
    }

    @GetMapping("/me")
    public Map<String, Object> me(Authentication authentication) {
        // Spring fills authentication from the bearer token that the filter chain verified. The
        // greeting is the example.greeting property, or "Hello" when it is unset.
        return Map.of("user", authentication.getName(),
                "greeting", Environ.getInstance().property("example.greeting", "Hello"));
    }

    @GetMapping("/report")
    public void report(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ReportDocument document = ReportDocument.builder()
                .metadata(m -> m.title("Example report").createdAt(Instant.now()))
                .heading(1, "Example report")
                .paragraph(Text.of(Environ.getInstance().property("example.greeting", "Hello")))
                .spacer(Length.ofMillimeter(5))
                .paragraph("Rendered by the appfuse report engine.")
                .build();
        // The filter chain leaves /api/report open, so this runs without a token. The rendered
        // bytes go back as an attachment named example-report.pdf.
        ReportResponses.attachment(reports.render(document, RenderOptions.defaults().filename("example-report.pdf")), request, response);
    }
}
