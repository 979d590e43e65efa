precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D uTexture;
uniform sampler2D uTexture2;
uniform mat4 uColorMatrix;
uniform mat3 uGlobalTexCoordMatrix;
void main() {
    vec2 coord = (uGlobalTexCoordMatrix * vec3(vTextureCoord, 1.0)).xy;
    vec4 color = texture2D(uTexture, coord);
    vec3 curved = vec3(texture2D(uTexture2, vec2(color.r, 0.5)).r,
                       texture2D(uTexture2, vec2(color.g, 0.5)).g,
                       texture2D(uTexture2, vec2(color.b, 0.5)).b);
    gl_FragColor = vec4(clamp((uColorMatrix * vec4(curved, 1.0)).rgb, 0.0, 1.0), color.a);
}
