/**
 * Declares the module, reading JavaFX controls, media and graphics, and exporting the application
 * package.
 */
module uk.co.alrevel {
	requires javafx.controls;
	requires javafx.media;
	// Transitive, so modules reading this one also read javafx.graphics.
	requires transitive javafx.graphics;
	// The JavaFX launcher can only create App if its package is exported.
	exports uk.co.alrevel;
}
