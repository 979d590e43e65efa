precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D uTexture;
uniform float uBrightness;
uniform float uSaturation;
void main() {
    vec4 color = texture2D(uTexture, vTextureCoord);
    vec3 rgb = color.rgb * uBrightness;
    float luminance = dot(rgb, vec3(0.2125, 0.7154, 0.0721));
    gl_FragColor = vec4(clamp(mix(vec3(luminance), rgb, uSaturation), 0.0, 1.0), color.a);
}
