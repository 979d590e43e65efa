precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D uLastTexture;
uniform sampler2D uTexture;
float lum(vec3 c) { return dot(c, vec3(0.3, 0.59, 0.11)); }
vec3 clipColor(vec3 c) {
    float l = lum(c);
    float n = min(min(c.r, c.g), c.b);
    float x = max(max(c.r, c.g), c.b);
    if (n < 0.0) c = l + ((c - l) * l) / max(l - n, 0.0001);
    if (x > 1.0) c = l + ((c - l) * (1.0 - l)) / max(x - l, 0.0001);
    return c;
}
vec3 setLum(vec3 c, float l) { return clipColor(c + vec3(l - lum(c))); }
float sat(vec3 c) { return max(max(c.r, c.g), c.b) - min(min(c.r, c.g), c.b); }
vec3 setSat(vec3 c, float s) {
    float n = min(min(c.r, c.g), c.b);
    float x = max(max(c.r, c.g), c.b);
    return x > n ? (c - vec3(n)) * s / (x - n) : vec3(0.0);
}
void main() {
    vec4 base = texture2D(uLastTexture, vTextureCoord);
    vec4 blend = texture2D(uTexture, vTextureCoord);
    vec3 result = clamp(setLum(base.rgb, lum(blend.rgb)), 0.0, 1.0);
    gl_FragColor = vec4(mix(base.rgb, result, blend.a), base.a);
}
