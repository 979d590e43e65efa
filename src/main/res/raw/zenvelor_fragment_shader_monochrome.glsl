precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D uTexture;
uniform float intensity;
uniform vec3 filterColor;
void main() {
    vec4 color = texture2D(uTexture, vTextureCoord);
    float luminance = dot(color.rgb, vec3(0.2125, 0.7154, 0.0721));
    vec4 desat = vec4(vec3(luminance), 1.0);
    vec4 outputColor = vec4(
        (desat.r < 0.5 ? (2.0 * desat.r * filterColor.r) : (1.0 - 2.0 * (1.0 - desat.r) * (1.0 - filterColor.r))),
        (desat.g < 0.5 ? (2.0 * desat.g * filterColor.g) : (1.0 - 2.0 * (1.0 - desat.g) * (1.0 - filterColor.g))),
        (desat.b < 0.5 ? (2.0 * desat.b * filterColor.b) : (1.0 - 2.0 * (1.0 - desat.b) * (1.0 - filterColor.b))),
        1.0);
    gl_FragColor = vec4(mix(color.rgb, outputColor.rgb, intensity), color.a);
}
