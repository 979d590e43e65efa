precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D uLastTexture;
uniform sampler2D uTexture;
void main() {
    vec4 base = texture2D(uLastTexture, vTextureCoord);
    vec4 blend = texture2D(uTexture, vTextureCoord);
    vec3 result = clamp(vec3(1.0) - (vec3(1.0) - base.rgb) * (vec3(1.0) - blend.rgb), 0.0, 1.0);
    gl_FragColor = vec4(mix(base.rgb, result, blend.a), base.a);
}
