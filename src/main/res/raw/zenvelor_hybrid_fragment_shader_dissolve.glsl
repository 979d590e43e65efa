precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D uLastTexture;
uniform sampler2D uTexture;
void main() {
    vec4 base = texture2D(uLastTexture, vTextureCoord);
    vec4 blend = texture2D(uTexture, vTextureCoord);
    vec3 result = clamp(mix(base.rgb, blend.rgb, step(0.5, fract(sin(dot(vTextureCoord, vec2(12.9898, 78.233))) * 43758.5453) * blend.a + 0.5 * blend.a)), 0.0, 1.0);
    gl_FragColor = vec4(mix(base.rgb, result, blend.a), base.a);
}
