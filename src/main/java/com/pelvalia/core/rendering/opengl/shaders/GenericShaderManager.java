/*
 * Declares no members. RenderableManager takes one as a parameter.
 */
package com.pelvalia.core.rendering.opengl.shaders;

public class GenericShaderManager {
}
